package com.apptimize;

/** Tells the experiment manager that the user's profile changed, so that it targets again. */
class ProfileChangeCallback {
    final ExperimentManager experimentManager;

    ProfileChangeCallback(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    void onProfileChanged() {
        experimentManager.markAttributeChanged(KeyNamespace.PROFILE_ATTRIBUTES);
    }
}
