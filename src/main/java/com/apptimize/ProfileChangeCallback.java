package com.apptimize;

/** Registered with the profile for the experiment manager. */
class ProfileChangeCallback {
    final ExperimentManager experimentManager;

    ProfileChangeCallback(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }
}
