package com.apptimize;

/** Flag of the fetch loops: when set, a loop stops after its first pass. */
class LoopFlags {
    static boolean enabled;
}
