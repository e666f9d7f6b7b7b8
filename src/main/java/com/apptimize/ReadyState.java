package com.apptimize;

/** Whether a dashboard has said that it is ready. */
class ReadyState {
    /**
     * Volatile, so a value set on one thread is seen on others.
     */
    static volatile boolean ready;

    static void markReady() {
        ready = true;
    }
}
