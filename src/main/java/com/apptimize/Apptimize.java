package com.apptimize;

import java.util.EnumSet;

/**
 * The library's public facade: an app calls {@link #setup} at start-up, and reaches the
 * library's jobs through the static calls here.
 */
public class Apptimize {
    static int flowFlag;
    static int flowGuard;
    static int stateCounter;
    static final String TAG = Apptimize.class.getSimpleName();
    static EventCollector2 lifecycle;
    static MessengerBridge messengerBridge;
    static ActivityDispatcher dispatcher;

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

    public static void setup(android.content.Context context, String appKey) {
        setup(context, appKey, new ApptimizeOptions());
    }

    public static synchronized void setup(android.content.Context context, String appKey, ApptimizeOptions options) {
        Logger.setMinLevel(options.getLogLevel());
        ApptimizeCore.setStatus(ApptimizeCore.Status.RUNNING);
        lifecycle = new EventCollector2((android.app.Application) context.getApplicationContext(),
                new LifecycleHooks(context.getClassLoader()));
        new ActivityTracker(lifecycle);
        messengerBridge = new MessengerHub(new BuildFlags(), context, new EventDispatcher());
        new MessengerServiceConnection(new ExperimentHelper(null, context.getMainLooper()))
                .onServiceConnected(null, messengerBridge.getMessenger().getBinder());
        dispatcher = new ActivityDispatcher();
    }

    /** Gives each log message that passes the options' log level to the monitor too. */
    public static void setLogMonitor(LogMonitor monitor) {
        Logger.setMonitor(monitor, false);
    }

    static void log(String message) {
        Logger.logImportantInfo(TAG, message);
    }

    /** The hub of the library's service in this process. */
    static MessengerBridge getMessengerBridge() {
        return messengerBridge;
    }

    /** Stops the library in this process. */
    public static synchronized void disable() {
        ApptimizeCore.setStatus(ApptimizeCore.Status.DISABLED);
    }
}
