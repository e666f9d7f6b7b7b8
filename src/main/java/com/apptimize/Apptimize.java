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
    static AppConfig config;
    static SdkController controller;
    static SessionManager sessionManager;
    static ConfigCache configCache;
    static ConnectivityMonitor connectivity;
    static ApptimizeOptions options;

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
        CUSTOMER_USER_ID_CHANGED,
        TEST_NOT_ACTIVE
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
        if (controller != null) {
            return;
        }
        Apptimize.options = options;
        Logger.setMinLevel(options.getLogLevel());
        LogWriter.open(new java.io.File(context.getCacheDir(), LogWriter.TAG));
        ApptimizeCore.setStatus(ApptimizeCore.Status.RUNNING);
        config = new SessionProvider().load();
        controller = new SdkController(context, config);
        controller.start();
        Rollout.initialize(context, AppInfo.loadStoredValue(context, config),
                new DeveloperModeCheck(AppInfo.isDebuggable(context, config)));
        new MainThreadWatchdog().start(5000);
        lifecycle = new EventCollector2((android.app.Application) context.getApplicationContext(),
                new LifecycleHooks(context.getClassLoader()));
        new ActivityTracker(lifecycle);
        messengerBridge = new MessengerHub(new BuildFlags(), context, new EventDispatcher());
        new MessengerServiceConnection(new ExperimentHelper(null, context.getMainLooper()))
                .onServiceConnected(null, messengerBridge.getMessenger().getBinder());
        dispatcher = new ActivityDispatcher();
        sessionManager = new SessionManager(config,
                SqlCacheDatabase.getInstance(context, StoreType.PRIMARY, new ExecutorProvider().load()));
        sessionManager.worker.post(new ModuleInitTask(new ApiSyncer(sessionManager)));
        configCache = new ConfigCache(context, config, false, true);
        connectivity = new ConnectivityMonitor(context, options.getOffline(), config);
        ApptimizeRuntime.getInstance().setAppVersion(AppInfo.getVersionName(context));
    }

    /** Stops (true) or allows again (false) every fetch of the metadata. */
    public static void setOffline(boolean offline) {
        if (connectivity != null) {
            connectivity.updateOfflineState(offline);
        }
    }

    public static boolean isOffline() {
        return connectivity != null && connectivity.getOffline();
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
        if (controller != null) {
            controller.stop();
        }
    }

    /** The library's state on disk changed: it syncs and refreshes again. */
    static void onStateChanged() {
        if (controller != null) {
            controller.start();
        }
    }
}
