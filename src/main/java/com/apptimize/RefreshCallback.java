package com.apptimize;

/** After a refresh that the app asked for, the processed-experiments listeners hear of it, whatever came back. */
class RefreshCallback extends Callback {
    final ExperimentManager experimentManager;
    final boolean quickUpdate;

    RefreshCallback(ExperimentManager experimentManager, boolean quickUpdate) {
        this.experimentManager = experimentManager;
        this.quickUpdate = quickUpdate;
    }

    @Override
    public void onSuccess() {
        // A success triggers processing only for a quick update; a failure always does.
        if (quickUpdate) {
            experimentManager.processExperiments();
        }
    }

    @Override
    public void onFailure() {
        experimentManager.processExperiments();
    }
}
