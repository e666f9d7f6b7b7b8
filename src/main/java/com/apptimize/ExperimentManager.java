/*
 * Coordinates experiment configuration, test enrollment, event tracking and listener notification
 * around one ConfigSyncManager held in requestHandler. The constructor wires the stores, builds
 * requestHandler with its change listeners, attaches the service and may start a first fetch. Each
 * fetch goes through requestExperiments, which sends the config source, the enrolled test ids and
 * a fresh Request built from attributes, flags and groups, and wraps the caller's callback in a
 * ResultsPersistCallback. Tracking methods check the destroyed flag, record into localStore and
 * sessionManager, tell tracking listeners and schedule an upload that sendPendingEvents later
 * performs. Listener callbacks go to a background queue and then to the main thread, and
 * enrollment changes clear the two info caches through resetCaches.
 */
package com.apptimize;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Most methods that change state synchronize on this instance and check destroyed first, so calls
 * made after destroy return early or return empty results instead of touching closed stores.
 */
public class ExperimentManager implements ConfigRecorder
{
    static final String TAG = ExperimentManager.class.getSimpleName();
    final SessionManager sessionManager;
    EnrollmentTracker enrollmentTracker;
    private final ConfigStore userProfile;
    private final TaskFactory taskFactory;
    private final SnapshotStore snapshotStore;
    private final LocalStore localStore;
    private final AttributeStorage attributeStore;
    private final FeatureFlagStore featureFlagStore;
    private final ProfileProvider profileProvider;
    /**
     * Holds the stored StartupEvent; saveEnrolledTests, saveUserState and getLastTestId read it
     * and write back an updated copy.
     */
    private final Fetch stateHolder;
    final ApptimizeService service;
    private final Context context;
    private final String apiKey;
    final boolean forceRefresh;
    private final AppConfig appConfig;
    /**
     * Filtered by filterBridges each time notifyTestVariants runs, so only enabled bridges of
     * configured providers receive events.
     */
    private List<ReflectionHook> analyticsBridges;
    private final boolean showTestNotifications;
    /**
     * Runs MetadataApplyTask instances for trackEventAsync on Threads.dispatchExecutor, so the
     * caller does not wait for this object's lock.
     */
    private final TaskDispatcher taskExecutor;
    /**
     * Supplies the settings read for enabled event types, analytics provider ids and each outgoing
     * Request.
     */
    private ConfigProvider configProvider;
    private String userId;

    /**
     * Changed only by adjustPendingCount when sync is disabled; reaching zero triggers
     * requestHandler.flushPending.
     */
    private int pendingCount = 0;
    private EventTracker eventTracker;

    /**
     * Set once by destroy through compareAndSet; every guarded method reads it before doing work.
     */
    final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * Filled once by the static block; methods index it for log text, property keys and event
     * names.
     */
    private static final String[] strings;

    static {
        // Sized 76 because the highest index the class reads is 75.
        String[] decoded = new String[76];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode("");
        }
        strings = decoded;
    }

    // Reverses the XOR encoding of the constant strings using a repeating five-value key.
    private static String decode(String encoded) {
        // Each character is XORed with the key picked by its index modulo five, so the key repeats
        // every five characters; since XOR undoes itself, the same routine turns output back into
        // input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the canonical instance, so equal constants share one String object.
        return new String(chars).intern();
    }

    /**
     * Order matters here: dependencies and listeners are stored first, then trackers are built,
     * then requestHandler is created, because the attribute seeding and stored-state loading below
     * call getEnrolledTests and createSnapshot, which read requestHandler.
     */
    public ExperimentManager(final Fetch stateStore,
                             final SessionManager sessionManager,
                             final LocalStore localStore,
                             final AttributeStorage attributeStore,
                             final FeatureFlagStore featureFlagStore,
                             final ProfileProvider profileProvider,
                             final SnapshotStore snapshotStore,
                             final Apptimize.OnExperimentRunListener experimentRunListener,
                             final Apptimize.OnTestRunListener testRunListener,
                             final Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
                             final List<Apptimize.OnExperimentsProcessedListener> onExperimentsProcessedListeners,
                             final List<Apptimize.MetadataStateChangedListener> onMetadataStateChangedListeners,
                             final ConfigStore userProfile,
                             final String deviceId,
                             final String apiKey,
                             String userId,
                             final Map<String, Object> storedAttributes,
                             final Map<String, Object> storedDeviceData,
                             final CacheHandle onDiskBaseConfigCacheHandle,
                             final CacheHandle onDiskUserConfigCacheHandle,
                             final ChangeListener httpListener,
                             final ApptimizeService service,
                             final Context context,
                             final AppConfig appConfig,
                             final ConfigProvider configProvider,
                             final boolean forceRefresh,
                             final boolean showTestNotifications,
                             boolean useCache,
                             boolean hasPendingEvents)
    {
        // Later supplies now() and getBaseTime() for saveUserState.
        this.taskFactory = appConfig.getTaskFactory();
        this.stateHolder = stateStore;

        this.sessionManager = sessionManager;
        this.localStore = localStore;
        this.attributeStore = attributeStore;
        this.featureFlagStore = featureFlagStore;
        this.profileProvider = profileProvider;
        this.snapshotStore = snapshotStore;
        this.userProfile = userProfile;
        this.apiKey = apiKey;
        this.userId = userId;
        this.service = service;
        this.context = context;
        this.appConfig = appConfig;
        // The listener holders are initialized at their declarations, which Java runs before the
        // constructor body, so set() here never meets a null reference.
        this.experimentRunListener.set(experimentRunListener);
        this.testRunListener.set(testRunListener);
        this.enrollmentListener.set(enrollmentListener);
        // Null listener lists are accepted and leave the copy-on-write lists empty.
        if (onExperimentsProcessedListeners != null) {
            processedListeners.addAll(onExperimentsProcessedListeners);
        }
        if (onMetadataStateChangedListeners != null) {
            metadataListeners.addAll(onMetadataStateChangedListeners);
        }
        this.forceRefresh = forceRefresh;
        this.configProvider = configProvider;
        this.showTestNotifications = showTestNotifications;
        this.useCache = useCache;
        this.taskExecutor = new TaskDispatcher(Threads.dispatchExecutor);

        analyticsBridges = new AnalyticsBridgeList(this);
        // Started at once; dispatchExperimentRun later hands it the enrollment keys of tests run
        // for the first time.
        enrollmentTracker = new EnrollmentTracker(this);
        enrollmentTracker.start();

        try {
            // Registers a handler named by strings[58] that points at a method of this class found
            // by reflection; if the lookup throws NoSuchMethodException, the catch logs it and
            // builds a tracker with no handlers instead.
            eventTracker = new EventTrackerBuilder(this).addHandler(strings[58], ExperimentManager.class.getDeclaredMethod("", Integer.class)).build(appConfig.getTaskFactory());
        } catch (NoSuchMethodException e) {
            // Purposely fall through.
            Logger.logImportantError(TAG, strings[59], e);
            eventTracker = new EventTrackerBuilder(this).build(appConfig.getTaskFactory());
        }

        // Profile changes are reported back to this object through ProfileChangeCallback.
        profileProvider.addListener(new ProfileChangeCallback(this));

        // The config source listener, the profile provider's listener and the HTTP listener are
        // handed to ConfigSyncManager in this order.
        List<ChangeListener> listeners = new ArrayList<>();
        listeners.add(new ConfigSourceListener(configProvider));
        listeners.add(profileProvider.getChangeListener());
        listeners.add(httpListener);
        // Must be assigned before the attribute seeding below, since getEnrolledTests and
        // createSnapshot both read requestHandler.
        requestHandler = new ConfigSyncManager(stateStore, onDiskBaseConfigCacheHandle, onDiskUserConfigCacheHandle, listeners, this, configProvider, featureFlagStore, apiKey, userId, deviceId, appConfig, profileProvider.getResolver());

        // Registers this object with the service before any refresh is posted.
        service.attach(this);

        requestHandler.addListener(new SessionListener(this));

        // The non-short-circuit | makes both namespaces get stored even when the first call
        // already reports a change; with user attributes unchanged (false) and device data changed
        // (true), both calls run and the result is true, so enrollments are resynced.
        if (attributeStore.setAttributes(KeyNamespace.USER_ATTRIBUTES, storedAttributes) | attributeStore.setAttributes(KeyNamespace.DEVICE_DATA, storedDeviceData)) {
            // One TripleCounter per enrolled test; a test that cannot be found yields the
            // placeholder built by createSnapshot.
            final List<TripleCounter> overrides = new LinkedList<>();
            for (Long testId : getEnrolledTests()) {
                overrides.add(createSnapshot(testId));
            }
            sessionManager.syncEnrollments(getEnrolledTests(), overrides);
        }

        // A stored StartupEvent restores the enrolled test ids from the previous run; without one
        // the set starts empty, so enrolledTestIds is assigned on both paths.
        StartupEvent stored = stateStore.getStored();
        if (stored != null) {
            enrolledTestIds = stored.getEnrolledTestIds();
            Logger.logImportantInfo(TAG, strings[57] + enrolledTestIds.toString());
        } else {
            enrolledTestIds = new HashSet<>();
        }

        // Start the initial fetch unless stored state is present and events are still pending.
        if (!hasPendingEvents || stored == null) {
            // Clearing the flag here means a later refresh() with no config runs
            // processExperiments instead of posting a second quick refresh.
            pendingRefresh.set(false);
            postRefresh(false);
        }
    }

    /**
     * The boolean travels inside RefreshCallback to mark the request as a quick update.
     */
    private synchronized void postRefresh(boolean quickUpdate) {
        requestExperiments(new RefreshCallback(this, quickUpdate));
    }

    /**
     * With a config present, the pending flag is dropped and processing happens only once, as
     * hasProcessed blocks repeats. Without a config, the first call while pendingRefresh is still
     * true posts a quick refresh; e.g. if the constructor skipped its fetch because events were
     * pending, the flag is still true and a quick refresh is posted, while any later call runs
     * processExperiments directly.
     */
    public synchronized void refresh() {
        final Event currentConfig = getConfig();

        if (currentConfig != null) {
            pendingRefresh.set(false);
            if (hasProcessed) {
                return;
            }

            processExperiments();
            return;
        }

        if (pendingRefresh.compareAndSet(true, false)) {
            postRefresh(true);
        } else {
            processExperiments();
        }
    }

    /**
     * Null means there was no snapshot, so nothing is unenrolled; otherwise each active test of
     * the old config is reported as unenrolled because the user id changed.
     */
    private void unenrollAllTests(Event oldConfig)
    {
        if (oldConfig == null) {
            return;
        }

        final Collection<TestVariant> oldTests = oldConfig.getTests(oldConfig.getActiveIds());
        for (final TestVariant oldTest : oldTests) {
            unenrollTest(oldTest, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    /**
     * setUserId passes null as the old config, so the current snapshot is compared against nothing
     * and ExperimentListener receives the result.
     */
    void diffConfigs(Event oldConfig, Event newConfig)
    {
        Event.diff(oldConfig, newConfig, new ExperimentListener(this));
    }

    /**
     * Resends the current enrolled ids and request context to requestHandler with a NoOpCallback;
     * add, remove and clear of enrolled tests call this before persisting the ids.
     */
    final synchronized void saveState() {
        requestExperiments(new NoOpCallback(this));
    }

    /**
     * The same configSource read here is passed both to processUpdate and to
     * ResultsPersistCallback, so the result is handled against the source that was actually sent.
     */
    private synchronized void requestExperiments(final Callback callback)
    {
        final ConfigSource configSource = localStore.getConfigSource();
        requestHandler.processUpdate(configSource, enrolledTestIds, useCache, createRequestContext(), new ResultsPersistCallback(this, configSource, callback));
    }

    /**
     * Reapplies the current snapshot to snapshotStore, then tells the service about an update only
     * when the source is newer or the session has pending changes.
     */
    synchronized void applyConfig(final ConfigSource configSource) {
        Logger.logDebug(TAG, strings[29]);

        final Event oldConfig = getConfig();
        if (oldConfig != null) {
            snapshotStore.applyConfig(oldConfig);
        }

        // Version 5 against a last version of 4 notifies the service; 4 against 4 notifies only if
        // sessionManager still has pending changes.
        if (configSource.getVersion() > localStore.getLastVersion() || sessionManager.hasPendingChanges()) {
            service.onConfigUpdated();
        }
    }

    /**
     * Queues the event through requestHandler with the current config source, enrolled ids and a
     * fresh Request; the callback receives the outcome.
     */
    synchronized void trackEvent(final MetaData metaData, final String name, final String category, final boolean important, final Callback callback)
    {
        if (destroyed.get()) {
            return;
        }

        requestHandler.queueEvent(metaData, name, category, important, localStore.getConfigSource(), enrolledTestIds, useCache, createRequestContext(), callback);
    }

    /**
     * Fire-and-forget form: the work is dispatched and a NoOpCallback is attached.
     */
    public void trackEventSimple(final MetaData metaData, final String name, final String category, final boolean important)
    {
        trackEventAsync(metaData, name, category, important, new NoOpCallback(this));
    }

    /**
     * The task carries every argument, so the caller returns without taking this object's lock.
     */
    void trackEventAsync(final MetaData metaData, final String name, final String category, final boolean important, final Callback callback)
    {
        taskExecutor.dispatch(new MetadataApplyTask(this, metaData, name, category, important, callback));
    }

    /**
     * Unlike trackEvent, this goes through requestHandler.sendEvent and has no importance flag.
     */
    public synchronized void trackEventWithCallback(final MetaData metaData, final String name, final String category, final Callback callback)
    {
        if (destroyed.get()) {
            return;
        }

        requestHandler.sendEvent(metaData, name, category, localStore.getConfigSource(), enrolledTestIds, useCache, createRequestContext(), callback);
    }

    /**
     * Hands the metadata to requestHandler as is, with no config source or request context.
     */
    public synchronized void submitEvent(final MetaData metaData)
    {
        if (destroyed.get()) {
            return;
        }

        requestHandler.submitEvent(metaData);
    }

    /**
     * Asks requestHandler to send what it currently holds.
     */
    public synchronized void flushEvents()
    {
        if (destroyed.get()) {
            return;
        }

        requestHandler.sendCurrent();
    }

    /**
     * Rebuilds enrollment state after a new config: event type filters are refreshed first so
     * later tracking uses them, enrollingTestIds is cleared so tests can be entered again, and
     * session enrollments are reset before the snapshot, version and profile attributes are
     * updated.
     */
    synchronized void updateExperiments(boolean forceLoadTests, final ConfigSource configSource) {
        enabledEventTypes = this.configProvider.getSettings().getEnabledEventTypes();
        sessionManager.setEnabledEventTypes(enabledEventTypes);
        enrollingTestIds.clear();

        final List<TripleCounter> overrides = new LinkedList<>();
        for (Long testId : getEnrolledTests()) {
            overrides.add(createSnapshot(testId));
        }

        if (forceLoadTests) {
            // A forced load resets with sequence number -1; otherwise the current request's
            // sequence number is passed.
            sessionManager.resetEnrollments(-1, getEnrolledTests(), overrides);
        } else {
            sessionManager.resetEnrollments(getCurrentState().getRequest().getSequenceNumber(), getEnrolledTests(), overrides);
        }
        snapshotStore.applyConfig(getConfig());

        // Stored after the snapshot is applied, so the next applyConfig compares source versions
        // against this one.
        localStore.updateVersion(configSource.getVersion());

        Map<String, Object> profileAttributes;
        // A RuntimeException from the profile store is logged and treated as an empty profile, so
        // the rest of the update still runs.
        try {
            profileAttributes = userProfile.getAll();
        } catch (RuntimeException e) {
            Logger.logError(TAG, strings[75], e);
            profileAttributes = new HashMap<>();
        }
        // Enrollments are resynced only when the profile attributes actually changed.
        if (attributeStore.setAttributes(KeyNamespace.PROFILE_ATTRIBUTES, profileAttributes)) {
            sessionManager.syncEnrollments(getEnrolledTests(), overrides);
        }

        service.scheduleUpload();

        notifyListeners();

        // Runs last so processed listeners see the fully updated state.
        processExperiments();
    }

    /**
     * Runs the notification on Threads.notifyExecutor instead of the calling thread.
     */
    final void notifyListeners() {
        Threads.notifyExecutor.submit(new ExperimentsNotifyTask(this));
    }

    /**
     * Marks processing done for refresh(), clears the info caches and posts a copy of the
     * processed listeners, so listeners added after this point are not part of this round.
     */
    final void processExperiments() {
        hasProcessed = true;

        Logger.logImportantDebug(TAG, strings[0]);
        resetCaches();

        final CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>(this.processedListeners);
        BackgroundQueue.post(new ProcessedListenersTask(this, processedListeners));
    }

    /**
     * Moves the listener notification onto the main thread.
     */
    void notifyProcessedListeners(final List<Apptimize.OnExperimentsProcessedListener> processedListeners) {
        Logger.logImportantDebug(TAG, strings[1]);
        AppInfo.postToMainThread(new ProcessedListenersNotifyTask(this, processedListeners));
    }

    public void updateMetadataState(final EnumSet<FetchStatus> currentStatuses) {
        final EnumSet<Apptimize.ApptimizeMetadataStateFlags> metadataState = computeMetadataState(currentStatuses);
        setMetadataState(metadataState);
    }

    public void setOffline(final boolean offline) {
        dispatchOfflineChange(offline);
    }

    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> getMetadataState() {
        return computeMetadataState(ApptimizeRuntime.getInstance().getFetchStatuses());
    }

    /**
     * Builds flags from the snapshot and fetch statuses: a config present with statuses
     * {REFRESH_QUEUED, OUT_OF_DATE} gives {AVAILABLE, REFRESHING}; no config with an empty status
     * set gives {UP_TO_DATE}.
     */
    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> computeMetadataState(final EnumSet<FetchStatus> currentStatuses) {
        final EnumSet<Apptimize.ApptimizeMetadataStateFlags> metadataState = EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class);

        if (getConfig() != null) {
            metadataState.add(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE);
        }

        if (currentStatuses.contains(FetchStatus.REFRESH_RUNNING)
                || currentStatuses.contains(FetchStatus.REFRESH_QUEUED)
                || currentStatuses.contains(FetchStatus.REFRESH_REQUESTED)) {
            metadataState.add(Apptimize.ApptimizeMetadataStateFlags.REFRESHING);
        }

        if (!currentStatuses.contains(FetchStatus.OUT_OF_DATE)) {
            metadataState.add(Apptimize.ApptimizeMetadataStateFlags.UP_TO_DATE);
        }

        return metadataState;
    }

    /**
     * getAndSet swaps the flags atomically and returns the previous set; an equal set posts
     * nothing, so metadata listeners hear only real changes.
     */
    private void setMetadataState(final EnumSet<Apptimize.ApptimizeMetadataStateFlags> newMetadataFlags) {
        final EnumSet<Apptimize.ApptimizeMetadataStateFlags> oldMetadataFlags = this.metadataFlags.getAndSet(newMetadataFlags);

        if (oldMetadataFlags.equals(newMetadataFlags)) {
            return;
        }

        AppInfo.postToMainThread(new NotifyMetadataStateTask(this, newMetadataFlags));
    }

    /**
     * Posts the offline change to the main thread through ForegroundNotifyTask.
     */
    private void dispatchOfflineChange(boolean offline)
    {
        AppInfo.postToMainThread(new ForegroundNotifyTask(this, offline));
    }

    /**
     * The listener is read at call time, so replacing it afterwards does not change who receives
     * this notification.
     */
    void unenrollTest(final TestVariant match, final Apptimize.UnenrollmentReason unenrollmentReason)
    {
        resetCaches();
        final Apptimize.OnTestEnrollmentChangedListener localEnrollmentListener = enrollmentListener.get();

        BackgroundQueue.post(new UnenrollmentNotifyTask(this, localEnrollmentListener, match, unenrollmentReason));
    }

    /**
     * A null listener means nothing is built or posted; the test info is built on the calling
     * thread and only the callback runs on the main thread.
     */
    void notifyUnenrolled(final Apptimize.OnTestEnrollmentChangedListener localEnrollmentListener, final TestVariant match, final Apptimize.UnenrollmentReason unenrollmentReason)
    {
        if (localEnrollmentListener != null) {
            final ApptimizeTestInfo testInfo = buildTestInfo(match);
            AppInfo.postToMainThread(new UnenrollNotifyTask(this, localEnrollmentListener, testInfo, unenrollmentReason));
        }
    }

    /**
     * Same pattern as unenrollTest: caches cleared, listener captured now, work posted to the
     * background queue.
     */
    void enrollTest(final TestVariant newTest)
    {
        resetCaches();
        final Apptimize.OnTestEnrollmentChangedListener localEnrollmentListener = enrollmentListener.get();

        BackgroundQueue.post(new EnrollmentChangedTask(this, localEnrollmentListener, newTest));
    }

    /**
     * A null listener skips building test info entirely.
     */
    void notifyEnrolled(final Apptimize.OnTestEnrollmentChangedListener localEnrollmentListener, final TestVariant newTest)
    {
        if (localEnrollmentListener != null) {
            final ApptimizeTestInfo testInfo = buildTestInfo(newTest);
            AppInfo.postToMainThread(new EnrollmentNotifyTask(this, localEnrollmentListener, testInfo));
        }
    }

    /**
     * Uses the current state's sequence number, or 0 when no state exists yet.
     */
    final synchronized Request createRequestContext() {
        final int testState = getCurrentState() != null ? getCurrentState().getRequest().getSequenceNumber() : 0;
        return new Request(userProfile, getUserData(), getDeviceData(), getFeatureFlags(), getTestGroups(), configProvider.getSettings(), testState);
    }

    /**
     * The set ignores a duplicate id, but the state is still resent and persisted.
     */
    public synchronized void addEnrolledTest(final Long testId) {
        if (destroyed.get()) {
            return;
        }
        enrolledTestIds.add(testId);
        saveState();
        saveEnrolledTests();
    }

    public synchronized void removeEnrolledTest(final Long testId) {
        if (destroyed.get()) {
            return;
        }
        enrolledTestIds.remove(testId);
        saveState();
        saveEnrolledTests();
    }

    public synchronized void clearEnrolledTests() {
        if (destroyed.get()) {
            return;
        }
        enrolledTestIds.clear();
        saveState();
        saveEnrolledTests();
    }

    /**
     * Copy-on-write lists let listeners be added while another thread iterates.
     */
    public void addDataListener(final DataListener dataListener) {
        dataListeners.add(dataListener);
    }

    public void addTrackingListener(final TrackingListener trackingListener) {
        trackingListeners.add(trackingListener);
    }

    /**
     * Writes the enrolled ids into a copy of the stored StartupEvent; without a stored event it
     * logs a warning and persists nothing.
     */
    public void saveEnrolledTests() {
        if (destroyed.get()) {
            return;
        }
        final StartupEvent stored = stateHolder.getStored();
        if (stored == null) {
            Logger.logWarning(TAG, strings[45]);
            return;
        }

        final StartupEvent updatedStored = stored.withEnrolledTestIds(enrolledTestIds);
        stateHolder.store(updatedStored);
    }

    /**
     * Records the task factory's current time and base time into a copy of the stored event;
     * nothing is stored when no event exists.
     */
    public void saveUserState() {
        if (destroyed.get()) {
            return;
        }
        final StartupEvent stored = stateHolder.getStored();
        if (stored == null) {
            Logger.logWarning(TAG, strings[67]);
            return;
        }

        final StartupEvent updatedStored = stored.withUserState(taskFactory.now(), taskFactory.getBaseTime());
        stateHolder.store(updatedStored);
    }

    /**
     * Null when no StartupEvent is stored.
     */
    public Long getLastTestId() {
        final StartupEvent stored = stateHolder.getStored();
        return (stored != null) ? Long.valueOf(stored.getLastTestId()) : null;
    }

    /**
     * With sync enabled, the delta and current count go to eventTracker and the counter is
     * untouched. Otherwise the delta is added and pending work is flushed when the count reaches
     * zero: from 0, +1 gives 1 and no flush, then -1 gives 0 and flushPending runs.
     */
    private void adjustPendingCount(final Integer delta) {
        Logger.logVerbose(TAG, strings[38] + delta);
        if (appConfig.getSettings().isSyncEnabled()) {
            eventTracker.report(strings[37], pendingCount, delta);
            return;
        }

        pendingCount += delta;
        Logger.logVerbose(TAG, strings[36] + pendingCount);
        if (pendingCount != 0) {
            return;
        }

        synchronized (this) {
            requestHandler.flushPending();
        }
    }

    /**
     * LifecycleTracker receives the application's lifecycle callbacks and holds this object.
     */
    public void registerLifecycle(final ApplicationWrapper application)
    {
        application.registerCallbacks(new LifecycleTracker(this));
    }

    /**
     * Override changes go straight to sessionManager.
     */
    public void removeOverrides(final List<Component> overrides) {
        if (destroyed.get()) {
            return;
        }
        sessionManager.removeOverrides(overrides);
    }

    public void addOverrides(final List<Component> overrides) {
        if (destroyed.get()) {
            return;
        }
        sessionManager.addOverrides(overrides);
    }

    /**
     * A winner for the name takes priority over the plain variable, and an absent name returns
     * null. The test id is looked up before either, and the finally block runs after the lock is
     * released, so tracking listeners hear of participation on every return path where the name
     * maps to a test; e.g. a name mapped to test 12 with a winner returns the winner and reports
     * 12.
     */
    public DebugFlags getValue(final String name) {
        if (destroyed.get()) {
            return null;
        }

        Long testId = null;

        try {
            synchronized (this) {
                final Event config = getConfig();
                if (config != null) {
                    testId = config.getTestIdsByVariable().get(name);

                    DebugFlags winner = config.getWinners().get(name);
                    if (winner != null) {
                        return winner;
                    }

                    DebugFlags variable = config.getVariables().get(name);
                    if (variable != null) {
                        // DerivedState variables and plain variables log different messages; both
                        // are returned the same way.
                        if (variable instanceof DerivedState) {
                            Logger.logImportantDebug(TAG, strings[43] + TargetedObject.formatName(name) + strings[44]);
                        } else {
                            Logger.logImportantDebug(TAG, strings[42] + TargetedObject.formatName(name) + strings[41]);
                        }
                    }
                    return variable;
                }
                return null;
            }
        } finally {
            if (testId != null) {
                notifyTestRemoved(testId);
            }
        }
    }

    /**
     * Calls onParticipated with the test id on each tracking listener.
     */
    private void notifyTestRemoved(final long testId) {
        for (TrackingListener listener : trackingListeners) {
            listener.onParticipated(testId);
        }
    }

    /**
     * Passes the same properties map to each tracking listener.
     */
    private void notifyTrackingEvent(final String event, final EventSource type, final Map<String, Object> properties) {
        for (TrackingListener listener : trackingListeners) {
            listener.onEvent(event, type, properties);
        }
    }

    /**
     * Atomic holders let the setters swap listeners from any thread without taking the lock.
     */
    private final AtomicReference<Apptimize.OnExperimentRunListener> experimentRunListener = new AtomicReference<>();

    private final AtomicReference<Apptimize.OnTestRunListener> testRunListener = new AtomicReference<>();

    private final AtomicReference<Apptimize.OnTestEnrollmentChangedListener> enrollmentListener = new AtomicReference<>();

    /**
     * Copy-on-write lists keep iteration stable while listeners are added or removed.
     */
    final List<DataListener> dataListeners = new CopyOnWriteArrayList<>();

    private final List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();

    final List<Apptimize.MetadataStateChangedListener> metadataListeners = new CopyOnWriteArrayList<>();

    private final List<TrackingListener> trackingListeners = new CopyOnWriteArrayList<>();

    /**
     * Both listeners are read now and passed along, so later replacements do not affect this run.
     */
    private void notifyExperimentRun(final Long testId, final boolean firstRun) {
        Apptimize.OnExperimentRunListener localListener = experimentRunListener.get();
        Apptimize.OnTestRunListener localTestRunListener = testRunListener.get();

        BackgroundQueue.post(new ExperimentRunNotifyTask(this, localListener, localTestRunListener, testId, firstRun));
    }

    /**
     * Resolves the test under the lock and, on a first run, optionally sends analytics events and
     * tracks two enrollment keys; the debug print and callbacks happen after the lock is released.
     * Without a config it returns at once; if the request is not MetaData or the test is missing,
     * nothing is posted.
     */
    void dispatchExperimentRun(Apptimize.OnExperimentRunListener localListener, Apptimize.OnTestRunListener localTestRunListener, Long testId, boolean firstRun) {
        TestVariant match = null;
        ApptimizeTestInfo testInfo = null;

        synchronized (this) {
            final Event config = getConfig();
            if (config == null) {
                return;
            }

            final LoadRequest request = config.getStartupEvent().getRequest();
            if (request instanceof MetaData) {
                match = TestVariant.of(((MetaData) request).findTest(testId), config);
                if (match != null) {
                    testInfo = buildTestInfo(match);
                    if (firstRun) {
                        if (showTestNotifications) {
                            notifyTestVariants(match);
                        }
                        // The same test info yields two keys, one for each value of the boolean
                        // flag.
                        final Set<Long> t = new HashSet<>();
                        t.add(EnrollmentTracker.keyFor(testInfo, false));
                        t.add(EnrollmentTracker.keyFor(testInfo, true));
                        enrollmentTracker.track(t);
                    }
                } else {
                    Logger.logImportantWarning(TAG, strings[52] + testId + strings[55]);
                }
            }
        }

        // Callbacks are posted outside the synchronized block so listener code never runs while
        // this object is locked.
        if (match != null) {
            DebugFlags.print(strings[56] + firstRun + strings[54] + (localListener != null ? strings[53] : strings[51]) + " " + match.getId() + "" + match.getName() + "" + match.getVariantName());
            if (localListener != null) {
                AppInfo.postToMainThread(new ExperimentRunListenerTask(this, localListener, match, firstRun));
            }
        }

        if (testInfo != null && localTestRunListener != null) {
            AppInfo.postToMainThread(new TestRunNotifyTask(this, localTestRunListener, testInfo, firstRun));
        }
    }

    /**
     * Enrolls the test behind a variable name through a chain of early returns: no config, no test
     * for the key, test not found, key not among winners, or test already entered since the last
     * update.
     */
    public synchronized void enrollByKey(final String key) {
        if (destroyed.get()) {
            return;
        }

        resetCaches();

        final Event config = getConfig();
        if (config == null) {
            return;
        }

        final Long testId = config.getTestIdsByVariable().get(key);
        if (testId == null) {
            return;
        }

        final TestVariant match = findTest(testId);
        if (match == null) {
            return;
        }

        if (!config.getWinners().containsKey(key)) {
            return;
        }

        // recordEnrollment runs before the duplicate check, so snapshotStore sees this call even
        // when the test was already entered.
        final boolean firstRun = snapshotStore.recordEnrollment(testId, match.getPolicy());
        // Set.add returns false for an id already present, so each test goes through the rest at
        // most once until updateExperiments clears the set.
        if (!enrollingTestIds.add(testId)) {
            return;
        }

        if (DebugFlags.console != null) {
            DebugFlags.print(strings[68] + testId + "" + match.getName() + "" + match.getVariantName());
        }

        localStore.recordParticipation(testId);
        this.sessionManager.recordParticipation(createSnapshot(testId));
        notifyExperimentRun(testId, firstRun);
        incrementTestCount(testId);
        service.scheduleUpload();
    }

    /**
     * Prefers requestHandler's current event and falls back to the snapshot's startup event; a
     * request that is not MetaData gives null.
     */
    private TestVariant findTest(final long testId) {
        StartupEvent config = requestHandler.getCurrentEvent();
        if (config == null) {
            config = getConfig().getStartupEvent();
            if (config == null) {
                return null;
            }
        }

        final LoadRequest request = config.getRequest();
        if (!(request instanceof MetaData)) {
            return null;
        }

        return TestVariant.of(((MetaData) request).findTest(testId), getConfig());
    }

    /**
     * An unknown test yields (testId, -1, -1); e.g. test 7 not in the config gives (7, -1, -1).
     */
    private TripleCounter createSnapshot(final long testId) {
        final TestVariant match = findTest(testId);
        if (match == null) {
            return new TripleCounter(testId, -1L, -1L);
        }

        return new TripleCounter(match.getId(), match.getCycle(), match.getPolicy());
    }

    /**
     * Stores the test's policy value under two keys, one from the test id and cycle and one from
     * the variant id and cycle, only when at least one is missing. A policy of -1 or an unknown
     * test stores nothing; the writes go through setAttribute, where ENROLLMENT_COUNTS never
     * triggers a refresh.
     */
    private void incrementTestCount(final long testId) {
        final TestVariant match = findTest(testId);
        if (match == null) {
            return;
        }

        final int policy = match.getPolicy();
        if (policy == -1) {
            return;
        }

        final String testPolicyCountKey = "" + testId + "" + match.getCycle();
        final String testVariantPolicyCountKey = "" + match.getVariantId() + "" + match.getCycle();

        if (attributeStore.getAttribute(KeyNamespace.ENROLLMENT_COUNTS, testPolicyCountKey) != null && attributeStore.getAttribute(KeyNamespace.ENROLLMENT_COUNTS, testVariantPolicyCountKey) != null) {
            Logger.logLocalDebug(TAG, strings[73]);
            return;
        }

        Logger.logLocalDebug(TAG, strings[71] + testPolicyCountKey + strings[72] + testVariantPolicyCountKey + strings[74] + String.valueOf(policy));

        setAttribute(KeyNamespace.ENROLLMENT_COUNTS, testPolicyCountKey, new Integer(policy));
        setAttribute(KeyNamespace.ENROLLMENT_COUNTS, testVariantPolicyCountKey, new Integer(policy));
    }

    /**
     * The first locked step claims the test in enrollingTestIds; a test already claimed is logged
     * and the method returns before the try, so tracking listeners are not notified on that path.
     */
    public void leaveTest(final long testId)
    {
        if (destroyed.get()) {
            EventLog.logMessage(strings[4] + testId);
            return;
        }

        EventLog.logMessage(strings[6] + testId);

        synchronized (this) {
            if (!enrollingTestIds.add(testId)) {
                EventLog.logSimple(strings[5], testId);
                if (getEnrolledTests().contains(testId)) {
                    EventLog.logSimple(strings[3], testId);
                }
                return;
            }
        }

        // Participation is recorded for any claimed test, but session recording, first-run
        // detection, run notification and counting happen only for enrolled tests; the upload is
        // scheduled either way and tracking listeners are notified in finally.
        try {
            synchronized (this) {
                localStore.recordParticipation(testId);
                if (getEnrolledTests().contains(testId)) {
                    EventLog.logSimple(strings[2], testId);
                    sessionManager.recordParticipation(createSnapshot(testId));
                    boolean firstRun = false;
                    final TestVariant test = findTest(testId);
                    if (test != null) {
                        firstRun = snapshotStore.recordEnrollment(testId, test.getPolicy());
                    }
                    notifyExperimentRun(testId, firstRun);
                    incrementTestCount(testId);
                }
                service.scheduleUpload();
            }
        } finally {
            notifyTestRemoved(testId);
        }
    }

    /**
     * The metric grows by value, and the same value is sent under property key strings[35].
     */
    public void trackNumericEvent(final String event, final double value) {
        if (destroyed.get()) {
            return;
        }

        synchronized (this) {
            localStore.incrementMetric(event, value);
            final Map<String, Object> props = new HashMap<>();
            props.put(strings[35], value);
            this.sessionManager.recordEvent(event, EventSource.CUSTOM, props);
            notifyTrackingEvent(event, EventSource.CUSTOM, props);
            service.scheduleUpload();
        }
    }

    /**
     * Counts one occurrence and sends an empty property map.
     */
    public void trackSimpleEvent(final String event) {
        if (destroyed.get()) {
            return;
        }

        synchronized (this) {
            localStore.incrementMetric(event, 1.0);
            final Map<String, Object> props = new HashMap<>();

            this.sessionManager.recordEvent(event, EventSource.CUSTOM, props);
            notifyTrackingEvent(event, EventSource.CUSTOM, props);
            service.scheduleUpload();
        }
    }

    /**
     * The debug print runs before the null check, so a null event is still printed before the
     * NullPointerException. Until updateExperiments sets enabledEventTypes, every type passes and
     * sessionManager is told about the unfiltered event; afterwards, types not enabled are dropped
     * before any listener or store sees them.
     */
    public void trackEventWithType(final String event, final EventSource type, final Map<String, Object> properties) {
        if (destroyed.get()) {
            return;
        }

        if (DebugFlags.console != null) {
            DebugFlags.print(strings[48] + type + strings[46] + (event == null ? strings[49] : event) + "");
        }

        if (event == null) {
            throw new NullPointerException(strings[47]);
        }

        if (enabledEventTypes == null) {
            sessionManager.handleUnfilteredEvent();
        } else if (!enabledEventTypes.contains(type)) {
            return;
        }

        notifyTrackingEvent(event, type, properties);

        synchronized (this) {
            // Lifecycle and session events are recorded in the session but never counted as local
            // metrics.
            if (type != EventSource.LIFECYCLE && type != EventSource.SESSION) {
                localStore.incrementMetric(type.getV3Prefix() + buildEventName(event, type, properties), 1.0);
            }
            this.sessionManager.recordEvent(event, type, properties);
            service.scheduleUpload();
        }
    }

    /**
     * Only SCREEN_VIEW and TOUCH events get a derived name; any other type returns the event
     * unchanged. Up to three property values are appended, and a separator is inserted only when
     * the name is already non-empty, so a map lacking all the keys yields an empty name.
     */
    private static String buildEventName(final String event, final EventSource type, final Map<String, Object> properties) {
        if (type == EventSource.SCREEN_VIEW || type == EventSource.TOUCH) {
            String name = "";

            if (properties.containsKey(strings[11])) {
                name += properties.get(strings[15]);
            }

            // The second piece depends on which value the property holds; the two branches read
            // different keys.
            if (strings[20].equals(properties.get(strings[17]))) {
                if (properties.containsKey(strings[7])) {
                    if (name.length() > 0) {
                        name += strings[16];
                    }
                    name += properties.get(strings[8]);
                }
            } else {
                if (strings[10].equals(properties.get(strings[21]))) {
                    if (properties.containsKey(strings[18])) {
                        if (name.length() > 0) {
                            name += strings[14];
                        }
                        name += properties.get(strings[12]);
                    }
                }
            }

            if (properties.containsKey(strings[22])) {
                if (name.length() > 0) {
                    name += strings[9] + properties.get(strings[13]) + "";
                } else {
                    name += properties.get(strings[19]);
                }
            }

            return name;
        } else {
            return event;
        }
    }

    /**
     * Attributes go straight to sessionManager, with no local metric and no tracking listener
     * call.
     */
    public void updateUserAttributes(final String event, final Map<String, Object> metaData) {
        if (destroyed.get()) {
            return;
        }

        this.sessionManager.recordAttributes(event, metaData);
        service.scheduleUpload();
    }

    /**
     * Tracking listeners are notified before the lock is taken, so they can run while another
     * thread holds this object.
     */
    public void trackAction(final String title) {
        if (destroyed.get()) {
            return;
        }

        final Map<String, Object> empty = new HashMap<>();
        notifyTrackingEvent(title, EventSource.CUSTOM, empty);
        synchronized (this) {
            localStore.incrementMetric(title, 1.0);
            this.sessionManager.recordEvent(title, EventSource.CUSTOM, empty);
            service.scheduleUpload();
        }
    }

    /**
     * setMetric replaces the stored value instead of adding to it, unlike the increment used by
     * the other tracking methods.
     */
    public void setNumericValue(final String title, final double value) {
        if (destroyed.get()) {
            return;
        }

        synchronized (this) {
            localStore.setMetric(title, value);
            final Map<String, Object> num = new HashMap<>();
            num.put(strings[50], value);
            this.sessionManager.recordEvent(title, EventSource.CUSTOM, num);
            notifyTrackingEvent(title, EventSource.CUSTOM, num);
            service.scheduleUpload();
        }
    }

    /**
     * Everything needed for the upload is captured under the lock, and the network upload runs
     * after the lock is released. It returns early when there is no current event or no upload
     * targets; only a non-null connection makes it save the config source and tell sessionManager
     * which uploadables were sent.
     */
    public void sendPendingEvents() {
        if (destroyed.get()) {
            return;
        }

        HttpURLConnection connection;
        StartupEvent stored;
        ConfigSource configSourceInfo;
        Map<String, Object> profile;
        Map<String, Object> deviceData;
        long version;
        List<JSONObject> uploadables;
        List<JSONObject> deviceDataEvents;
        synchronized (this) {
            stored = requestHandler.getCurrentEvent();
            if (stored == null) {
                Logger.logInfo(TAG, strings[61]);
                return;
            }
            configSourceInfo = localStore.getConfigSource();
            profile = attributeStore.getAllAttributes();
            deviceData = attributeStore.getUserData();
            version = localStore.getLastVersion();
            uploadables = sessionManager.getUploadables();
            filterEventProperties(uploadables);
            deviceDataEvents = stored.getRequest().getUploadTargets();
            if (deviceDataEvents == null || deviceDataEvents.size() == 0) {
                Logger.logInfo(TAG, strings[60]);
                return;
            }
        }

        connection = service.upload(deviceDataEvents, stored, configSourceInfo, profile, deviceData, version, uploadables, getConfig());
        if (connection != null) {
            localStore.setConfigSource(configSourceInfo);
            sessionManager.onUploaded(uploadables, connection);
        }
    }

    /**
     * The first character of each property key picks an EventSource; keys whose type is known but
     * not enabled are removed through the iterator, while unknown prefixes, and all keys while
     * enabledEventTypes is null, are kept. With only CUSTOM enabled, a key whose prefix maps to
     * TOUCH is removed.
     */
    protected void filterEventProperties(List<JSONObject> uploadables) {
        for(JSONObject payload : uploadables) {
            JSONObject properties = payload.optJSONObject(strings[30]);
            if(properties != null) {
                Iterator<String> keys =  properties.keys();
                while (keys.hasNext()) {
                    String prefix = keys.next().substring(0, 1);
                    EventSource eventType = EventJson.typesByPrefix.get(prefix);
                    if(eventType != null && enabledEventTypes != null && !enabledEventTypes.contains(eventType)) keys.remove();
                }
            }
        }
    }

    /**
     * compareAndSet makes the teardown run once; a second call finds the flag already true and
     * does nothing.
     */
    public synchronized void destroy() {
        if (destroyed.compareAndSet(false, true)) {
            attributeStore.stop();
            sessionManager.close();
            localStore.close();
            service.shutdown();
        }
    }

    /**
     * Returns a new empty list when destroyed or when no snapshot exists.
     */
    public List<ListItem> getExperimentList() {
        if (destroyed.get()) {
            return new ArrayList<>();
        }

        Event config = requestHandler.getSnapshot();
        if (config == null) {
            return new ArrayList<>();
        }

        return config.getActiveTests();
    }

    public StartupEvent getCurrentState() {
        return requestHandler.getCurrentEvent();
    }

    public synchronized void setUserAttributes(final Map<String, Object> attrs) {
        setAttributes(KeyNamespace.USER_ATTRIBUTES, attrs);
    }

    public synchronized Object getAttribute(final KeyNamespace ns, final String attrName) {
        return attributeStore.getAttribute(ns, attrName);
    }

    /**
     * Wraps the single pair in a SingleEntryMap so it follows the same change and refresh path as
     * bulk updates.
     */
    public synchronized void setAttribute(final KeyNamespace ns, final String attrName, final Object attrValue) {
        setAttributes(ns, new SingleEntryMap(this, attrName, attrValue));
    }

    /**
     * A refresh is requested only when the store reports a change and the namespace is not
     * ENROLLMENT_COUNTS, so the counts written by incrementTestCount never start a fetch.
     */
    public synchronized void setAttributes(final KeyNamespace ns, final Map<String, Object> attrs) {
        if (destroyed.get()) {
            return;
        }

        final boolean changed = attributeStore.setAttributes(ns, attrs);
        if (changed && ns != KeyNamespace.ENROLLMENT_COUNTS) {
            refreshFor(strings[62]);
        }
    }

    public synchronized void markAttributeChanged(final KeyNamespace ns) {
        markAttributesChanged(Arrays.asList(ns));
    }

    /**
     * Each namespace is marked changed, then a single refresh is requested whatever the store
     * reports.
     */
    public synchronized void markAttributesChanged(final List<KeyNamespace> namespaces) {
        if (destroyed.get()) {
            return;
        }

        for (final KeyNamespace ns : namespaces) {
            attributeStore.markChanged(ns);
        }
        refreshFor(strings[39]);
    }

    /**
     * Refreshes only when a current event exists and its request is MetaData; the reason travels
     * with AttributeRefreshCallback.
     */
    private synchronized void refreshFor(final String reason) {
        StartupEvent precache = requestHandler.getCurrentEvent();
        if (precache == null || !(precache.getRequest() instanceof MetaData)) {
            return;
        }

        requestExperiments(new AttributeRefreshCallback(this, reason));
    }

    /**
     * Keeps enabled bridges whose source name matches any provider id; the break adds each bridge
     * at most once, even when ids repeat.
     */
    private List<ReflectionHook> filterBridges(List<String> analyticsProviderIds) {
        final List<ReflectionHook> subset = new ArrayList<>();
        for (ReflectionHook bridge : analyticsBridges) {
            if (!bridge.isEnabled()) {
                continue;
            }

            for (String analyticsProviderId : analyticsProviderIds) {
                if (analyticsProviderId.contentEquals(bridge.getSourceName())) {
                    subset.add(bridge);
                    break;
                }
            }
        }
        return subset;
    }

    /**
     * Returns early when no bridge qualifies or the test or variant name is empty. Each remaining
     * bridge gets one event with the test and variant properties and one list naming every test
     * the user has taken part in.
     */
    public synchronized void notifyTestVariants(TestVariant test) {
        // Keep only the enabled notifiers of the configured analytics providers
        final List<ReflectionHook> workingSet = filterBridges(configProvider.getSettings().getAnalyticsProviderIds());
        if (workingSet.isEmpty()) {
            return;
        }

        final String testName = test.getName();
        final String variantName = test.getVariantName();
        if (TextUtils.isEmpty(testName)) {
            return;
        }

        if (TextUtils.isEmpty(variantName)) {
            return;
        }

        final String targetEvent = strings[27];
        final Map<String, String> eventProperties = new HashMap<>();
        eventProperties.put(strings[24], test.getName());
        eventProperties.put(strings[28], test.getVariantName());
        eventProperties.put(strings[25], testName + "" + variantName);

        final Map<String, ApptimizeTestInfo> testInfo = getTestInfo();
        final List<String> testNumAndVariantNum = new ArrayList<>();
        for (String recipeName : testInfo.keySet()) {
            ApptimizeTestInfo testInfoItem = testInfo.get(recipeName);
            // Tests the user has not taken part in are left out of the list.
            if (testInfoItem.userHasParticipated()) testNumAndVariantNum.add(testInfoItem.getTestName() + "" + testInfoItem.getEnrolledVariantName());
        }
        final String[] backfillTestVarName = testNumAndVariantNum.toArray(new String[testNumAndVariantNum.size()]);

        // Send to every active notifier
        for (ReflectionHook notifier : workingSet) {
            notifier.sendEvent(strings[23], eventProperties);

            // add the testName and enrolled variant
            notifier.sendEventList(strings[26], backfillTestVarName);
        }
    }

    /**
     * Start and activation dates stay null when absent, and the enrollment count defaults to 0
     * when incrementTestCount has stored nothing for this test and cycle.
     */
    private ApptimizeTestInfo buildTestInfo(final TestVariant test) {
        final Long testId = test.getId();
        Date testStartedDate = null;
        if (test.getStartTime() != null) {
            testStartedDate = AppInfo.toDate(test.getStartTime());
        }
        Date mostRecentActivationDate = null;
        Map<Long, Long> mostRecentActivation = snapshotStore.getActivationTimes();
        if (mostRecentActivation.containsKey(testId)) {
            mostRecentActivationDate = AppInfo.toDate(mostRecentActivation.get(testId));
        }
        String testPolicyCountKey = "" + testId + "" + test.getCycle();
        // The cast holds because incrementTestCount stores Integer values under this namespace.
        Integer timesEnrolled = (Integer)attributeStore.getAttribute(KeyNamespace.ENROLLMENT_COUNTS, testPolicyCountKey);
        if (timesEnrolled == null) {
            timesEnrolled = 0;
        }
        return new ApptimizeTestInfo(test.getName(), test.getVariantId(), test.getExperimentKey(), test.getVariantName(), testId, testStartedDate, mostRecentActivationDate, snapshotStore.getEnrollmentState(testId), test.getCycle(), test.getPolicy(), timesEnrolled, getUserId(), getApiKey());
    }

    /**
     * A null value means stale; resetCaches nulls both so the next getter rebuilds.
     */
    private AtomicReference<Map<String,ApptimizeTestInfo>> testInfoCache = new AtomicReference<>();
    private AtomicReference<Map<String,ApptimizeInstantUpdateOrWinnerInfo>> instantUpdateCache = new AtomicReference<>();

    /**
     * A cached map is returned as is. Empty results for missing state or a non-MetaData request
     * are returned without caching, so the next call tries again. Entries are keyed by test name,
     * so a later test with the same name replaces an earlier one.
     */
    public synchronized Map<String,ApptimizeTestInfo> getTestInfo()
    {
        final Map<String,ApptimizeTestInfo> existing = testInfoCache.get();

        if (existing != null) {
            Logger.logVerbose(TAG, strings[31]);
            return existing;
        }

        final Map<String,ApptimizeTestInfo> testInfo = new HashMap<>();

        StartupEvent config = getCurrentState();
        if (config == null) {
            return Collections.unmodifiableMap(testInfo);
        }

        LoadRequest recipe = config.getRequest();
        if (!(recipe instanceof MetaData)) {
            return Collections.unmodifiableMap(testInfo);
        }

        MetaData metaData = (MetaData)recipe;

        for (final Long testId : getEnrolledTests()) {
            final TestVariant match = TestVariant.of(metaData.findTest(testId), getConfig());
            if (match == null) {
                Logger.logImportantWarning(TAG, strings[34] + testId + strings[32]);
                continue;
            }

            final ApptimizeTestInfo info = buildTestInfo(match);
            testInfo.put(match.getName(), info);
        }

        Logger.logVerbose(TAG, strings[33]);

        return MiscUtils.setAndReturn(testInfoCache, Collections.unmodifiableMap(testInfo));
    }

    /**
     * For each variant, the first target that is a known variable or a message whose test is
     * active adds one entry keyed by the variant name, then the loop moves on; variants with no
     * such target add nothing. Empty results for missing state or snapshot are not cached.
     */
    public synchronized Map<String,ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdates()
    {
        final Map<String,ApptimizeInstantUpdateOrWinnerInfo> existing = instantUpdateCache.get();

        if (existing != null) {
            Logger.logVerbose(TAG, strings[70]);
            return existing;
        }

        final Map<String,ApptimizeInstantUpdateOrWinnerInfo> instantUpdates = new HashMap<>();

        StartupEvent config = getCurrentState();
        if (config == null) {
            return Collections.unmodifiableMap(instantUpdates);
        }

        Event fullConfig = requestHandler.getSnapshot();
        if (fullConfig == null) {
            return Collections.unmodifiableMap(instantUpdates);
        }

        LoadRequest recipe = config.getRequest();
        if (!(recipe instanceof MetaData)) {
            return Collections.unmodifiableMap(instantUpdates);
        }

        MetaData metaData = (MetaData)recipe;

        final Collection<DebugFlags> variables = fullConfig.getVariables().values();
        final List<ListItem> activeTests = fullConfig.getActiveTests();

        for (final VariantInfo variant : metaData.getVariants()) {
            final List<TargetedObject> targetedObjects = variant.getTargets();
            if (targetedObjects == null) {
                continue;
            }

            for (final TargetedObject t : targetedObjects) {
                if (t instanceof NamedState) {
                    if (!variables.contains(t)) {
                        continue;
                    }
                } else if (t instanceof MessageItem) {
                    final MessageItem msg = (MessageItem)t;
                    if (!activeTests.contains(msg.getChanges())) {
                        // The test for this message is not active
                        continue;
                    }
                } else {
                    // Not a variable or a message
                    continue;
                }

                // Instant-update fields are filled only for instant updates and winner fields only
                // for winners; the others are null.
                instantUpdates.put(variant.getName(), new ApptimizeInstantUpdateOrWinnerInfo(variant.isInstantUpdate() ? UpdateKind.INSTANT_UPDATE : UpdateKind.WINNER, variant.isInstantUpdate() ? variant.getInstantUpdateId() : null, variant.isInstantUpdate() ? variant.getName() : null, variant.isWinner() ? variant.getWinnerId() : null, variant.isWinner() ? variant.getName() : null, variant.getUpdatedAt(), variant.getCreatedAt(), getUserId(), getApiKey()));
                break;
            }
        }

        Logger.logVerbose(TAG, strings[69]);

        return MiscUtils.setAndReturn(instantUpdateCache, Collections.unmodifiableMap(instantUpdates));
    }

    /**
     * Built on every call with no cache; each test in the MetaData request becomes an unmodifiable
     * map keyed by test id.
     */
    public synchronized Map<Long, Map<String, Object>> getTestMetadata()
    {
        Map<Long, Map<String, Object>> testMetadata = new HashMap<>();

        StartupEvent config = getCurrentState();
        if (config == null) {
            return Collections.unmodifiableMap(testMetadata);
        }

        LoadRequest recipe = config.getRequest();
        if (!(recipe instanceof MetaData)) {
            return Collections.unmodifiableMap(testMetadata);
        }

        MetaData metaData = (MetaData)recipe;

        for (ApptimizeTest metaTest : metaData.getTests()) {
            TestVariant test = TestVariant.of(metaTest, getConfig());
            Map<String, Object> item = new HashMap<>();
            item.put(strings[66], test.getId());
            item.put(strings[65], test.getVariantName());
            item.put(strings[64], test.getVariantId());
            item.put(strings[63], test.getName());
            testMetadata.put(test.getId(), Collections.unmodifiableMap(item));
        }

        return Collections.unmodifiableMap(testMetadata);
    }

    /**
     * An equal id does nothing. Otherwise the old user's active tests are unenrolled before the id
     * changes, caches are cleared, the new id reaches sessionManager and requestHandler, the
     * user-scoped namespaces are marked changed, which requests a refresh, and the snapshot is
     * diffed against null.
     */
    public synchronized void setUserId(String userId) {
        if (MiscUtils.safeEquals(this.userId, userId)) {
            return;
        }

        // Unenroll all the existing tests
        unenrollAllTests(requestHandler.getSnapshot());
        resetCaches();

        this.userId = userId;
        sessionManager.setUserId(userId);
        requestHandler.setUserId(userId);

        // Mark the user scoped attributes as changed
        markAttributesChanged(Arrays.asList(KeyNamespace.USER_ATTRIBUTES, KeyNamespace.USER_PROPERTIES, KeyNamespace.USER_TAGS, KeyNamespace.USER_COUNTERS, KeyNamespace.USER_FLAGS));

        diffConfigs(null, requestHandler.getSnapshot());
    }

    public String getUserId() {
        return userId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setExperimentRunListener(final Apptimize.OnExperimentRunListener listener) {
        experimentRunListener.set(listener);
    }

    public void setTestRunListener(final Apptimize.OnTestRunListener listener) {
        testRunListener.set(listener);
    }

    public void setEnrollmentListener(final Apptimize.OnTestEnrollmentChangedListener listener) {
        enrollmentListener.set(listener);
    }

    public void addProcessedListener(final Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    public void removeProcessedListener(final Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }

    public void addMetadataListener(final Apptimize.MetadataStateChangedListener listener) {
        metadataListeners.add(listener);
    }

    public void removeMetadataListener(final Apptimize.MetadataStateChangedListener listener) {
        metadataListeners.remove(listener);
    }

    /**
     * Enrollment is read from requestHandler's active keys, not from enrolledTestIds.
     */
    final synchronized Set<Long> getEnrolledTests() {
        return requestHandler.getActiveKeys();
    }

    private boolean useCache;

    /**
     * Starts true so the first refresh() without a config posts a quick refresh unless the
     * constructor cleared it.
     */
    private AtomicBoolean pendingRefresh = new AtomicBoolean(true);

    /**
     * Set by processExperiments; refresh() with a config returns early once it is true.
     */
    private Boolean hasProcessed = false;

    /**
     * Ids already handled by enrollByKey or leaveTest since the last updateExperiments.
     */
    private final Set<Long> enrollingTestIds = new HashSet<>();

    /**
     * Ids sent with each request and persisted into the stored StartupEvent.
     */
    private final Set<Long> enrolledTestIds;

    /**
     * Null until the first updateExperiments; null means no event type is filtered.
     */
    private Set<EventSource> enabledEventTypes = null;

    /**
     * Starts as an empty set, so the first non-empty state computed is reported as a change.
     */
    private AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> metadataFlags = new AtomicReference<>(EnumSet.<Apptimize.ApptimizeMetadataStateFlags>noneOf(Apptimize.ApptimizeMetadataStateFlags.class));

    private final ConfigSyncManager requestHandler;

    public synchronized ConfigStore getProfile() {
        return userProfile;
    }

    /**
     * Not synchronized; each call reads requestHandler's current snapshot, so two calls may see
     * different configs.
     */
    public Event getConfig() {
        return requestHandler.getSnapshot();
    }

    public synchronized Map<String, Object> getUserData() {
        return Collections.unmodifiableMap(attributeStore.getUserData());
    }

    public synchronized Map<String, Object> getDeviceData() {
        return attributeStore.getDeviceData();
    }

    public synchronized Map<String, Object> getAttributesFor(EntryFilter filter) {
        return attributeStore.getAttributesFor(filter);
    }

    public synchronized Map<String, Object> getAttributeGroup(final KeyNamespace ns) {
        return attributeStore.getAttributeGroup(ns);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(featureFlagStore.getFlags());
    }

    public synchronized Map<String, Set<String>> getTestGroups() {
        return Collections.unmodifiableMap(profileProvider.getGroups());
    }

    /**
     * Static helper that reads a namespace from a given store without needing an instance.
     */
    public static Map<String, Object> getAttributes(AttributeStorage attributeStore, KeyNamespace keyNamespace) {
        return attributeStore.getAttributeGroup(keyNamespace);
    }

    /**
     * Called whenever enrollment or the user changes so getTestInfo and getInstantUpdates rebuild
     * from current data.
     */
    private void resetCaches()
    {
        Logger.logVerbose(TAG, strings[40]);

        testInfoCache.set(null);
        instantUpdateCache.set(null);
    }
}
