/*
 * Adapts enrollment-change callbacks to an ExperimentManager, passing each enrolled or unenrolled
 * test, plus the unenrollment reason, straight through.
 */
package com.apptimize;

class ExperimentListener implements OnTestEnrollmentChangedListener {

    private final ExperimentManager em;

    ExperimentListener(ExperimentManager em) {
        this.em = em;
    }

    @Override
    public void onEnrolled(TestVariant test) {
        em.enrollTest(test);
    }

    @Override
    public void onUnenrolled(TestVariant test, Apptimize.UnenrollmentReason reason) {
        em.unenrollTest(test, reason);
    }
}
