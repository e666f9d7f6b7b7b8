package com.apptimize;

/** Told on the main thread when the experiments' data has changed. */
interface DataListener {
    /**
     * Carries no details; the listener must read the new values itself.
     */
    void onDataChanged();
}
