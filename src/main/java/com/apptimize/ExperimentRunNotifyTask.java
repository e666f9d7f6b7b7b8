/*
 * Carries one experiment-run event to the manager's dispatch method, with both listener kinds, the
 * variant id and the first-run flag as given at construction.
 */
package com.apptimize;

class ExperimentRunNotifyTask extends BaseTask {
    final ExperimentManager manager;
    final Apptimize.OnExperimentRunListener experimentRunListener;
    final Apptimize.OnTestRunListener testRunListener;
    final Long variantId;
    final boolean firstRun;

    ExperimentRunNotifyTask(ExperimentManager manager, Apptimize.OnExperimentRunListener onExperimentRunListener, Apptimize.OnTestRunListener onTestRunListener, Long variantId, boolean firstRun) {
        this.manager = manager;
        this.experimentRunListener = onExperimentRunListener;
        this.testRunListener = onTestRunListener;
        this.variantId = variantId;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        // Locking on the task object only serializes concurrent run calls on this same instance,
        // not dispatches made through other task instances.
        synchronized (this) {
            this.manager.dispatchExperimentRun(this.experimentRunListener, this.testRunListener, this.variantId, this.firstRun);
        }
    }
}
