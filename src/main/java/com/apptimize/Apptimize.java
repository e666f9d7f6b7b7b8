package com.apptimize;

import java.util.EnumSet;

/**
 * The library's public facade: an app calls {@link #setup} at start-up, and reaches the
 * library's jobs through the static calls here.
 */
public class Apptimize {

    /** Receives each log message that passes the options' log level. */
    public interface LogMonitor {
        void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public interface MetadataStateChangedListener {
        void onMetadataStateChanged(EnumSet<ApptimizeMetadataStateFlags> state);

        void onApptimizeForegrounded(boolean willRefreshMetadata);
    }

    public enum IsFirstTestRun {
        YES,
        NO
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED
    }

    public enum ApptimizeMetadataStateFlags {
        AVAILABLE,
        UP_TO_DATE,
        REFRESHING
    }
}
