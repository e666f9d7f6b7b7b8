package com.apptimize;

/** Told when the dashboard connection's state moves, or when it must try again. */
interface StateListener {
    /**
     * Called after the connection's state has moved; the new state isn't passed.
     */
    void handleStateChange();

    void scheduleRetry();
}
