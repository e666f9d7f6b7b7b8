package com.apptimize;

/** How a snapshot came: worked out in this process (CHANGED) or mirrored from another one (UNCHANGED). */
enum TransitionType {
    CHANGED,
    /**
     * A mirrored snapshot was worked out in another process.
     */
    UNCHANGED
}
