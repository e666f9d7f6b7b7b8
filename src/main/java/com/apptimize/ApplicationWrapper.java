package com.apptimize;

/** A part of the app that takes the experiment manager's lifecycle tracker. */
interface ApplicationWrapper {
    /**
     * Takes the tracker that the app part should register with.
     */
    void registerCallbacks(LifecycleTracker tracker);
}
