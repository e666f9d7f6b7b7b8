package com.apptimize;

/** Told by Event.diff of each test variant that the user enters or leaves when the config changes. */
interface OnTestEnrollmentChangedListener {
    void onEnrolled(TestVariant test);

    void onUnenrolled(TestVariant test, Apptimize.UnenrollmentReason reason);
}
