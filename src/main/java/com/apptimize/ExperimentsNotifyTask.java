/*
 * Hands an InvokeListenersTask wrapping this task to MainThreadPoster under the manager's tag
 * instead of invoking listeners directly.
 */
package com.apptimize;

class ExperimentsNotifyTask extends BaseTask {
    final ExperimentManager manager;

    ExperimentsNotifyTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        MainThreadPoster.post(ExperimentManager.TAG, new InvokeListenersTask(this));
    }
}
