package com.apptimize;

/** The code's own control-flow flags; they keep their zero/false values. */
class RuntimeFlags {
    static int mode;
    static boolean active;
}
