package com.apptimize;

/** Handed to the app's lifecycle: what it tells reaches the experiment manager. */
class LifecycleTracker {
    final ExperimentManager experimentManager;

    LifecycleTracker(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }
}
