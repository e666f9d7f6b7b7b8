package com.apptimize;

/** The library's build flags. */
class BuildConfig {
    static boolean debug;
    static boolean toggle;
}
