package com.apptimize;

/** Ends a refresh made because attributes changed; a failure is logged with its reason. */
class AttributeRefreshCallback extends Callback {
    final ExperimentManager experimentManager;
    final String reason;

    AttributeRefreshCallback(ExperimentManager experimentManager, String reason) {
        this.experimentManager = experimentManager;
        this.reason = reason;
    }

    /**
     * Nothing to do on success; only a failure is logged.
     */
    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure() {
        Logger.logWarning(ExperimentManager.TAG, reason);
    }
}
