package com.apptimize;

/** Once the config has been worked out again for the changed enrolled tests, the user's state is stored. */
class SaveStateCallback extends Callback {
    final ExperimentManager experimentManager;

    SaveStateCallback(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void onSuccess() {
        experimentManager.saveUserState();
    }

    @Override
    public void onFailure() {
    }
}
