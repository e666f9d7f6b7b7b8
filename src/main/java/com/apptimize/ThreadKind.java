package com.apptimize;

/** The threads that tasks are posted to. */
enum ThreadKind {
    /**
     * The only kind defined.
     */
    CALLBACK
}
