/*
 * Holds the library's parts in static fields that setup fills once and the other static calls
 * read. Setup locks the class and returns at once when a controller exists, so a second call
 * changes nothing, not even the options. Listener setters and setUserId used before setup park
 * their values in static fields; setup passes them to the new ExperimentManager and resets them,
 * and later calls go to the manager directly. Calls that use experimentManager or connectivity do
 * nothing, or return null or false, while those are still null.
 */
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
    /**
     * Set in setup to a MessengerHub over the build flags; getMessengerBridge returns null before
     * then.
     */
    static MessengerBridge messengerBridge;
    static BuildFlags trackers;
    /**
     * One dispatcher for the process, shared by the drawable loader and the view tracker.
     */
    static ActivityDispatcher dispatcher;
    /**
     * Loaded by SessionProvider at setup and passed to the controller and the parts built after
     * it.
     */
    static AppConfig config;
    static ExperimentManager experimentManager;
    static ViewTracker viewTracker;
    static PairingManager pairingManager;
    static ConnectionManager connectionManager;
    /**
     * Non-null marks setup as done: setup checks it first, and disable and onStateChanged act on
     * it only when set.
     */
    static SdkController controller;
    static SessionManager sessionManager;
    static ConnectivityMonitor connectivity;
    static MetadataFetcher metadataFetcher;
    /**
     * Null until setup; the value loaders behind getValue and the other getters receive it as it
     * stands.
     */
    static ApptimizeOptions options;
    // what the app sets before setup, handed to the ExperimentManager that setup makes
    static OnExperimentRunListener experimentRunListener;
    static OnTestRunListener testRunListener;
    static OnTestEnrollmentChangedListener enrollmentListener;
    /**
     * Filled by the add and remove calls before setup; setup passes it on and then clears it.
     */
    static final java.util.List<OnExperimentsProcessedListener> processedListeners = new java.util.ArrayList<>();
    static final java.util.List<MetadataStateChangedListener> metadataListeners = new java.util.ArrayList<>();
    /**
     * Parked by setUserId before setup; once setup has run, setUserId goes to the manager instead.
     */
    static String userId;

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
        // Uses fresh options: log level WARNING, device pairing and developer-mode opt-out off,
        // offline unset.
        setup(context, appKey, new ApptimizeOptions());
    }

    public static synchronized void setup(android.content.Context context, String appKey, ApptimizeOptions options) {
        // A repeat call returns here, keeping the first call's options and components.
        if (controller != null) {
            return;
        }
        Apptimize.options = options;
        // Set before any other step, so messages logged during setup already pass or fail the
        // chosen level.
        Logger.setMinLevel(options.getLogLevel());
        // The log file sits in the app's cache directory, named by LogWriter's tag.
        LogWriter.open(new java.io.File(context.getCacheDir(), LogWriter.TAG));
        // RUNNING from here on; canRun and openGuardedCall reject only DISABLED.
        ApptimizeCore.setStatus(ApptimizeCore.Status.RUNNING);
        // Loaded before anything else is built, since the controller and later parts such as the
        // session manager take it.
        config = new SessionProvider().load();
        controller = new SdkController(context, config);
        controller.start();
        // The stored device id feeds the rollout setup, the experiment manager and both pairing
        // parts.
        String deviceId = AppInfo.loadStoredValue(context, config);
        Rollout.initialize(context, deviceId,
                new DeveloperModeCheck(AppInfo.isDebuggable(context, config)));
        new MainThreadWatchdog().start(5000);
        // The application context is cast to Application, which throws ClassCastException if it is
        // not one; the same monitor later goes to the view tracker.
        ActivityLifecycleMonitor lifecycle = new ActivityLifecycleMonitor((android.app.Application) context.getApplicationContext(),
                new LifecycleHooks(context.getClassLoader()));
        // Its constructor registers a forwarder with the monitor; the tracker is not kept in a
        // field.
        new ActivityTracker(lifecycle);
        trackers = new BuildFlags();
        messengerBridge = new MessengerHub(trackers, context, new EventDispatcher());
        ApptimizeService service = new ApptimizeService(config, options.getServerUrl());
        new MessengerServiceConnection(new ExperimentHelper(null, context.getMainLooper()))
                .onServiceConnected(null, new ServiceBinderProvider(service).load());
        dispatcher = new ActivityDispatcher();
        sessionManager = new SessionManager(config,
                SqlCacheDatabase.getInstance(context, StoreType.PRIMARY, Threads.executor));
        // The syncer is built here but wrapped in a ModuleInitTask and posted to the session
        // manager's worker instead of being run here.
        sessionManager.worker.post(new ModuleInitTask(new ApiSyncer(sessionManager)));
        new ConfigCache(context, config, false, true);
        connectivity = new ConnectivityMonitor(context, options.getOffline(), config);
        // Set before the pairing client is made; ApiClient's pairing fetch builds its URL from
        // this address.
        ServerConfig.setServer(options.getServerUrl());
        // Starts from an empty map, an empty list and 0L, and is shared through the SdkCore
        // singleton and the experiment manager.
        LocalStore localStore = new LocalStore(new ConfigSource(new java.util.HashMap<Long, CachedResource>(), new java.util.ArrayList<CachedResource>(), 0L));
        SdkCore.getInstance().localStore = localStore;
        // A second cache store, ALTERNATE, beside the PRIMARY one the session manager was given.
        CacheHandle alternate = SqlCacheDatabase.getInstance(context, StoreType.ALTERNATE, Threads.executor);
        ProfileProvider profile = new ProfileProvider(config.getClock());
        DrawableLoader drawableLoader = new DrawableLoader(context, dispatcher, Threads.executor, connectivity, config);
        ConfigProvider configProvider = new ConfigProvider();
        // The drawable loader is set on the config provider by field before both go to the
        // experiment manager.
        configProvider.drawableLoader = drawableLoader;
        // Receives the listeners and user id parked so far, and the profile provider in two
        // argument places.
        experimentManager = new ExperimentManager(new Fetch(sessionManager.cacheProvider, config, false), sessionManager, localStore,
                new AttributeStorage(sessionManager.cacheProvider, config), new FeatureFlagStore(), profile, new SnapshotStore(),
                experimentRunListener, testRunListener, enrollmentListener, processedListeners, metadataListeners,
                profile, deviceId, appKey, userId,
                new java.util.HashMap<String, Object>(), new java.util.HashMap<String, Object>(), sessionManager.cacheProvider, alternate,
                drawableLoader, service, context, config,
                configProvider, false, false, true, false);
        // Parked values are reset now that the manager holds them; later setter calls reach the
        // manager directly.
        experimentRunListener = null;
        testRunListener = null;
        enrollmentListener = null;
        processedListeners.clear();
        metadataListeners.clear();
        userId = null;
        // Published on the runtime singleton only after construction, so it is null there until
        // this point.
        ApptimizeRuntime.getInstance().experimentManager = experimentManager;
        ApiClient apiClient = new ApiClient();
        pairingManager = new PairingManager(context, config, context.getPackageName(), deviceId, appKey, apiClient, options, new java.util.Properties());
        // Exists only when pairing is enabled; otherwise it stays null and the view tracker gets
        // null.
        connectionManager = !pairingManager.isDevicePairingEnabled() ? null : new ConnectionManager(appKey, null,
                context.getPackageName(), deviceId, apiClient, experimentManager, controller, config, false, false, false);
        // The connection manager becomes the pairing listener before it starts, and notifyListener
        // comes only after awaitPairingResult returns.
        if (connectionManager != null) {
            pairingManager.setListener(connectionManager);
            connectionManager.start();
            pairingManager.awaitPairingResult();
            pairingManager.notifyListener();
        }
        // Built after pairing, with the same lifecycle monitor, dispatcher and drawable loader as
        // earlier parts.
        viewTracker = new ViewTracker(context.getClassLoader(), lifecycle, connectionManager, config, experimentManager, dispatcher, drawableLoader, false);
        // Needs the view tracker, so it comes after it; debug mode then enables the event log.
        EventLog.init(config, context, experimentManager, viewTracker);
        if (SdkConfig.debugMode) {
            EventLog.enable();
        }
        metadataFetcher = new MetadataFetcher(config, experimentManager, apiClient, connectivity, options.getServerUrl());
        // Submitted to an executor, so setup returns without waiting for the first metadata fetch.
        Threads.dispatchExecutor.submit(metadataFetcher::fetch);
        ApptimizeRuntime.getInstance().setAppVersion(AppInfo.getVersionName(context));
    }

    /** Stops (true) or allows again (false) every fetch of the metadata. */
    public static void setOffline(boolean offline) {
        // Each part changes only if setup has made it; before setup the call is dropped, and
        // isOffline stays false.
        if (experimentManager != null) {
            experimentManager.setOffline(offline);
        }
        if (connectivity != null) {
            connectivity.updateOfflineState(offline);
        }
    }

    public static boolean isOffline() {
        return connectivity != null && connectivity.getOffline();
    }

    /** The value that the applied metadata gives the variable for the user, else its default. */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(ApptimizeVar<T> var) {
        return (T) new DefaultValueLoader(var.getDefaultValue(), var, options).load();
    }

    /** Declares a dynamic variable; its type is its default value's class. */
    @SuppressWarnings("unchecked")
    public static <T> ApptimizeVar<T> createVariable(String name, T defaultValue) {
        // Reads the default's class, so a null default throws NullPointerException; an Integer
        // default of 5 declares the type name Integer.
        return (ApptimizeVar<T>) new VarLoader(new ApptimizeVar<>(name, defaultValue.getClass().getSimpleName(), defaultValue)).load();
    }

    public static String getString(String name, String defaultValue) {
        return new StringVarLoader(defaultValue, name, options).load();
    }

    public static double getDouble(String name, double defaultValue) {
        return new DoubleVarLoader(defaultValue, name, options).load();
    }

    public static boolean isFeatureFlagOn(String name) {
        return new BooleanVarLoader(name, options).load();
    }

    public static Object getUserAttribute(String name) {
        return new AttributeLoader(name).load();
    }

    public static String getAppKey() {
        return new SettingStringLoader().load();
    }

    public static EnumSet<ApptimizeMetadataStateFlags> getMetadataState() {
        return new MetadataFlagsLoader().load();
    }

    /** Each test's id, name, variant id and variant name, by test id. */
    public static java.util.Map<Long, java.util.Map<String, Object>> getTestMetadata() {
        return new VariantLoader(options).load();
    }

    public static void setUserId(String userId) {
        if (experimentManager != null) {
            // Before setup the id is parked, a later call replacing an earlier one, and setup
            // hands it to the manager.
            experimentManager.setUserId(userId);
        } else {
            Apptimize.userId = userId;
        }
    }

    public static String getUserId() {
        return new StringLoader().load();
    }

    public static void setUserAttribute(String name, Object value) {
        if (experimentManager != null) {
            // Before setup the attribute is dropped, not parked as the user id is.
            experimentManager.setAttribute(KeyNamespace.USER_ATTRIBUTES, name, value);
        }
    }

    public static void track(String eventName) {
        if (experimentManager != null) {
            // Before setup the event is dropped, not queued.
            experimentManager.trackSimpleEvent(eventName);
        }
    }

    public static void track(String eventName, double value) {
        if (experimentManager != null) {
            experimentManager.trackNumericEvent(eventName, value);
        }
    }

    public static java.util.Map<String, ApptimizeTestInfo> getTestInfo() {
        // Null, not an empty map, before setup.
        return experimentManager == null ? null : experimentManager.getTestInfo();
    }

    public static java.util.Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateAndWinnerInfo() {
        return new InstantUpdateLoader(options).load();
    }

    public static void setOnTestRunListener(OnTestRunListener listener) {
        if (experimentManager != null) {
            experimentManager.setTestRunListener(listener);
        } else {
            // Before setup only one listener is parked, as in the two setters below; a second call
            // replaces the first.
            testRunListener = listener;
        }
    }

    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        if (experimentManager != null) {
            experimentManager.setExperimentRunListener(listener);
        } else {
            experimentRunListener = listener;
        }
    }

    public static void setOnTestEnrollmentChangedListener(OnTestEnrollmentChangedListener listener) {
        if (experimentManager != null) {
            experimentManager.setEnrollmentListener(listener);
        } else {
            enrollmentListener = listener;
        }
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        if (experimentManager != null) {
            experimentManager.addProcessedListener(listener);
        } else {
            // Before setup the ArrayList takes duplicates, so adding one listener twice parks it
            // twice.
            processedListeners.add(listener);
        }
    }

    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        if (experimentManager != null) {
            experimentManager.removeProcessedListener(listener);
        } else {
            // Removes one matching occurrence, compared with equals.
            processedListeners.remove(listener);
        }
    }

    public static void addMetadataStateChangedListener(MetadataStateChangedListener listener) {
        if (experimentManager != null) {
            experimentManager.addMetadataListener(listener);
        } else {
            metadataListeners.add(listener);
        }
    }

    public static void removeMetadataStateChangedListener(MetadataStateChangedListener listener) {
        if (experimentManager != null) {
            experimentManager.removeMetadataListener(listener);
        } else {
            metadataListeners.remove(listener);
        }
    }

    /** Runs the test of this id for the user: its listeners hear of it and the run is tracked. */
    public static void runTest(long testId) {
        if (experimentManager != null) {
            experimentManager.leaveTest(testId);
        }
    }

    /** Gives each log message that passes the options' log level to the monitor too. */
    public static void setLogMonitor(LogMonitor monitor) {
        Logger.setMonitor(monitor, false);
    }

    static void log(String message) {
        // Logged as important info under this class's tag.
        Logger.logImportantInfo(TAG, message);
    }

    /** The hub of the library's service in this process. */
    static MessengerBridge getMessengerBridge() {
        // Null until setup.
        return messengerBridge;
    }

    /** Stops the library in this process: its parts save what they hold and end their work. */
    public static synchronized void disable() {
        // DISABLED is set before the parts stop, so canRun turns false first; the static fields
        // keep their objects, so a later setup still returns early.
        ApptimizeCore.setStatus(ApptimizeCore.Status.DISABLED);
        if (controller != null) {
            controller.stop();
        }
        if (experimentManager != null) {
            experimentManager.destroy();
        }
        if (connectionManager != null) {
            connectionManager.stop();
        }
    }

    /** The library's state on disk changed: it syncs and refreshes again. */
    static void onStateChanged() {
        if (controller != null) {
            // Restarts the controller setup made; before setup nothing happens.
            controller.start();
        }
    }
}
