/*
 * Asks the experiment manager to notify one enrollment listener that a test variant was
 * unenrolled, passing the stored reason; the call runs while this task holds its own monitor, so
 * overlapping runs of the same task object wait for each other.
 */
package com.apptimize;

class UnenrollmentNotifyTask extends BaseTask {
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ExperimentManager experimentManager;
    final TestVariant variant;
    final Apptimize.UnenrollmentReason unenrollmentReason;

    UnenrollmentNotifyTask(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener enrollmentListener, TestVariant testVariant, Apptimize.UnenrollmentReason reason) {
        experimentManager = manager;
        listener = enrollmentListener;
        variant = testVariant;
        unenrollmentReason = reason;
    }

    @Override
    public void run() {
        synchronized (this) {
            experimentManager.notifyUnenrolled(listener, variant, unenrollmentReason);
        }
    }
}
