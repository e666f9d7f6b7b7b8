package com.apptimize;

/** A listener of ConfigSyncManager: new results, changed tests and snapshot transitions. */
interface SessionCallback {
    void onConfigReceived(boolean isUpdated, ConfigSource configSource);

    void onSessionStart();

    void onTransition(Event previousEvent, Event currentEvent, TransitionType transitionType);
}
