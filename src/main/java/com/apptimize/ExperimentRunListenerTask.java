/*
 * Reports one experiment run to a listener, passing the variant's name and description and the
 * firstRun flag given to the constructor.
 */
package com.apptimize;

class ExperimentRunListenerTask extends BaseTask {
    final Apptimize.OnExperimentRunListener listener;
    final boolean firstRun;
    final ExperimentManager experimentManager;
    final TestVariant variant;

    ExperimentRunListenerTask(ExperimentManager manager, Apptimize.OnExperimentRunListener runListener, TestVariant testVariant, boolean isFirstRun) {
        experimentManager = manager;
        listener = runListener;
        variant = testVariant;
        firstRun = isFirstRun;
    }

    @Override
    public void run() {
        // getName and getDescription are read when the task runs, not when it is built.
        listener.onExperimentRun(variant.getName(), variant.getDescription(), firstRun);
    }
}
