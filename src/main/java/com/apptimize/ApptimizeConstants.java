package com.apptimize;

/** Build-time switches of the library. */
class ApptimizeConstants {
    /** The library's internal logging: when false, only the "important" messages are written. */
    static boolean enabled = false;
}
