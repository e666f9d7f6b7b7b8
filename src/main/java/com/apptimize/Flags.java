package com.apptimize;

/** The code's own control-flow flag; it keeps its false value. */
class Flags {
    static boolean active;
}
