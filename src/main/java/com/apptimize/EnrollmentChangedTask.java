/*
 * Asks the experiment manager to notify one enrollment listener about one test variant; the call
 * runs while this task holds its own monitor.
 */
package com.apptimize;

class EnrollmentChangedTask extends BaseTask {
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ExperimentManager experimentManager;
    final TestVariant variant;

    EnrollmentChangedTask(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener enrollmentListener, TestVariant testVariant) {
        experimentManager = manager;
        listener = enrollmentListener;
        variant = testVariant;
    }

    @Override
    public void run() {
        synchronized (this) {
            experimentManager.notifyEnrolled(listener, variant);
        }
    }
}
