/*
 * Holds the current evaluated configuration snapshot and decides how each incoming metadata
 * request is handled: stored directly, or routed through the listener chain and then evaluated.
 * Three Fetch holders are involved: baseState, initialState (built from the cache), and
 * currentState, which points at one of the other two; isStateChanged compares it with baseState by
 * identity. processEvent checks the request's conditions and rules against enriched metrics in
 * several visitor passes, builds a new Event, swaps it into config, posts transition and result
 * tasks on the callback thread, and reports to the tracker. submitEvent, sendCurrent and submitMap
 * move currentState between the holders, and flushPending counts calls to choose between a reset
 * and a send.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Implements Stopwatch only through elapsed, which returns a checksum of the active snapshot
 * rather than a time; start, stop and reset do nothing.
 */
public class ConfigSyncManager implements Stopwatch {
    static final String logTag = ConfigSyncManager.class.getSimpleName();
    /**
     * Filled once at class load by loadStrings; every log message and tracker handler name in this
     * class is an index into this table.
     */
    private static final String[] strings = loadStrings();
    private final String appKey;
    private final AppConfig appConfig;
    private final EventTracker tracker;
    private final CacheHandle dataSource;
    private final String deviceId;
    private final AttributeStore attributeStore;
    private ServerClock clock;
    private String userId;
    private final Fetch initialState;
    private final Fetch baseState;
    /**
     * Counts flushPending calls since the last submitEvent reset it to zero; only the counts 1 and
     * 2 trigger work.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Must hold either the baseState or the initialState instance itself, because isStateChanged
     * tests identity against baseState.
     */
    private AtomicReference<Fetch> currentState = new AtomicReference<>();
    /**
     * Stays null until processUpdate, storeSnapshot or processEvent installs an Event; elapsed and
     * getActiveKeys treat null as empty sets.
     */
    private AtomicReference<Event> config = new AtomicReference<>();
    private final List<ChangeListener> targets;
    private final ConfigRecorder recorder;
    private final ResourcePrefetcher prefetcher;
    /**
     * Copy-on-write, so callback tasks can iterate the list while addListener appends to it.
     */
    List<SessionCallback> listeners = new CopyOnWriteArrayList<>();

    public ConfigSyncManager(Fetch baseState, CacheHandle dataSource, CacheHandle cache, List<ChangeListener> targets, ConfigRecorder recorder, ResourcePrefetcher prefetcher, AttributeStore attributeStore, String clientKey, String userId, String deviceId, AppConfig appConfig, ServerClock clock) {
        // Starting at baseState makes isStateChanged false unless the cached holder below already
        // has a stored record.
        this.currentState.set(baseState);
        this.baseState = baseState;
        this.dataSource = dataSource;
        this.targets = targets;
        this.recorder = recorder;
        this.prefetcher = prefetcher;
        this.attributeStore = attributeStore;
        this.appKey = clientKey;
        this.deviceId = deviceId;
        this.appConfig = appConfig;
        this.clock = clock;
        setUserId(userId);
        Logger.logInfo(logTag, strings[9]);
        // The true flag is passed only here; baseState comes in from the caller already built.
        this.initialState = new Fetch(cache, appConfig, true);
        // a cached record means the pending state takes over right away
        if (this.initialState.getStored() != null) {
            MiscUtils.setAndReturn(this.currentState, this.initialState).reset();
        }
        EventTracker tracker = null;
        try {
            // Registers three tracker handlers keyed by table entries; the parameter lists match
            // storeSnapshot (seven values), sendCurrent (none) and submitMap (one map), which are
            // the shapes reported with entries 11, 14 and 4.
            tracker = new EventTrackerBuilder(this).addHandler(strings[7], ConfigSyncManager.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class)).addHandler(strings[10], ConfigSyncManager.class.getDeclaredMethod("", new Class[0])).addHandler(strings[8], ConfigSyncManager.class.getDeclaredMethod("", Map.class)).build(this.appConfig.getTaskFactory());
        } catch (NoSuchMethodException e) {
            // A failed method lookup does not abort construction; the error is logged and the
            // tracker is built with no handlers, so later report calls still have a target.
            Logger.logImportantError(logTag, strings[6], e);
            tracker = new EventTrackerBuilder(this).build(this.appConfig.getTaskFactory());
        }
        this.tracker = tracker;
        setUserId(userId);
    }

    @Override
    public synchronized long elapsed() {
        Adler32 adler = new Adler32();
        Set<Long> activeKeys = new HashSet<>();
        Set<String> activeNames = new HashSet<>();
        Event snapshot = this.config.get();
        if (snapshot != null) {
            activeKeys = snapshot.getActiveIds();
            activeNames = snapshot.getActiveNames();
        }
        // Adler32 depends on input order, so the id checksum must stay ahead of the name checksum
        // for values to stay comparable across calls.
        CryptoUtils.updateWithLong(adler, CryptoUtils.checksumOf(activeKeys));
        CryptoUtils.updateWithLong(adler, CryptoUtils.checksumOf(activeNames));
        return adler.getValue();
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void reset() {
    }

    /**
     * When currentState is baseState, the request goes through queueEvent, which may run the
     * listeners. Otherwise the record is written into baseState with its final flag false, no
     * listener runs, and onComplete fires at once.
     */
    public synchronized void sendEvent(final MetaData event, final String currentUserAttributes, final String priorUserAttributes, final ConfigSource previousResults, final Set<Long> priorKeys, final boolean sync, final Request metrics, final Callback onComplete) {
        if (!isStateChanged()) {
            queueEvent(event, currentUserAttributes, priorUserAttributes, false, previousResults, priorKeys, sync, metrics, onComplete);
        } else {
            final StartupEvent priorEvent = new StartupEvent(this.deviceId, currentUserAttributes, priorUserAttributes, this.appConfig.getRuntime().getAppVersion(), this.appConfig.getRuntime().getSdkVersion(), event, priorKeys, MiscUtils.getLabel(), false);
            this.baseState.store(priorEvent);
            onComplete.onSuccess();
        }
    }

    public Event getSnapshot() {
        return this.config.get();
    }

    /**
     * Replays the record held by the current holder. A MetaData request is rerun through the retry
     * chain with a refresh callback. Any other request causes the snapshot to be reloaded from the
     * data source and swapped in as CHANGED before the chain runs. With no record, the method only
     * logs and completes.
     */
    public synchronized void processUpdate(final ConfigSource previousResults, final Set<Long> priorKeys, final boolean sync, final Request metrics, final Callback onComplete) {
        Fetch state = this.currentState.get();
        StartupEvent stored = state.getStored();
        if (stored != null) {
            LoadRequest request = stored.getRequest();
            if (request instanceof MetaData) {
                this.dispatchAsync(request, new MetaDataRefreshCallback(this, state, request, previousResults, stored, priorKeys, sync, metrics, onComplete));
                return;
            }
            // Disk writes are allowed on this thread for the load; the finally block restores the
            // previous policy even if load throws.
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try {
                Event snapshot = ConfigLoader.load(this.dataSource.getStore(), this.appConfig);
                Event oldConfig = this.config.getAndSet(snapshot);
                swapSnapshot(oldConfig, snapshot, TransitionType.CHANGED);
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
            // The snapshot is already swapped when the chain starts, so listeners see the reloaded
            // configuration.
            this.dispatchAsync(request, new CompletionForwardStep(this, onComplete));
            return;
        }
        Logger.logImportantDebug(logTag, strings[13]);
        onComplete.onSuccess();
    }

    /**
     * Evaluates only if the holder has no record or its stored sequence number is no higher than
     * the request's. For example, stored 7 with request 5 is skipped, while request 7 or 8 is
     * applied. The request must be MetaData because of the cast.
     */
    synchronized void applyIfNewer(Fetch state, LoadRequest request, ConfigSource previousResults, StartupEvent event, Set<Long> priorKeys, boolean sync, Request metrics) {
        StartupEvent cur = state.getStored();
        if (cur == null || cur.getRequest().getSequenceNumber() <= request.getSequenceNumber()) {
            processEvent((MetaData) request, previousResults, event, priorKeys, sync, metrics);
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Wraps the listeners in a send chain that calls onComplete at its end; dispatchSync uses it.
     */
    static Callback createSendChain(LoadRequest event, PreprocessorChain<ChangeListener> targets, Callback onComplete) {
        return new SendChain(targets, onComplete, event);
    }

    /**
     * Same inputs as createSendChain but builds a PreprocessorCallback; dispatchAsync uses it.
     */
    static Callback createRetryChain(LoadRequest event, PreprocessorChain<ChangeListener> targets, Callback onComplete) {
        return new PreprocessorCallback(targets, onComplete, event);
    }

    /**
     * Calling onSuccess on the fresh chain starts its first step immediately on the calling
     * thread.
     */
    private void dispatchSync(LoadRequest event, Callback onComplete) {
        Callback send = createSendChain(event, PreprocessorChain.of(this.targets), onComplete);
        send.onSuccess();
    }

    private void dispatchAsync(LoadRequest event, Callback onComplete) {
        Callback send = createRetryChain(event, PreprocessorChain.of(this.targets), onComplete);
        send.onSuccess();
    }

    /**
     * Acts only when sync is enabled and currentState is the initialState holder. A third or later
     * call does nothing until submitEvent sets the counter back to zero.
     */
    void flushPending() {
        Fetch state;
        if (this.appConfig.getSettings().isSyncEnabled() && isStateChanged() && (state = this.currentState.get()) == this.initialState) {
            // the first call resets the pending state, the second sends the current record
            int current = this.pendingCount.incrementAndGet();
            if (1 == current) {
                this.initialState.reset();
            }
            if (2 == current) {
                sendCurrent();
            }
        }
    }

    public void submitEvent(MetaData event) {
        // The counter is cleared before the state switch, so the next flushPending calls count
        // from 1 again.
        this.pendingCount.set(0);
        // Switches to the pending holder, then resets and commits it before recording the event.
        Fetch newState = MiscUtils.setAndReturn(this.currentState, this.initialState);
        Logger.logInfo(logTag, strings[3]);
        newState.reset();
        newState.commit();
        // Records the event with an empty current-attribute string and null prior attributes.
        this.recorder.trackEventSimple(event, "", null, true);
        try {
            // The event's JSON is reported as a plain map together with the snapshot checksum. A
            // JSON failure is logged and reported as a serialization error, but the state switch
            // above has already happened.
            this.tracker.report(strings[4], elapsed(), new Object[]{JsonConverter.toMap(event.toJson())});
        } catch (JSONException e) {
            Logger.logImportantWarning(logTag, strings[2], e);
            this.appConfig.getErrorReporter().report(ErrorType.SERIALIZATION, e);
        }
    }

    /**
     * Clears the pending holder and points currentState back at baseState. If baseState holds a
     * MetaData record, that record is recorded with its stored attribute strings. A missing record
     * leaves event null, so the instanceof test fails and nothing is recorded.
     */
    public void sendCurrent() {
        this.initialState.reset();
        Fetch newState = MiscUtils.setAndReturn(this.currentState, this.baseState);
        LoadRequest event = null;
        StartupEvent sessionEvent = newState.getStored();
        if (sessionEvent != null) {
            event = sessionEvent.getRequest();
        }
        if (event instanceof MetaData) {
            MetaData myEvent = (MetaData) event;
            this.recorder.trackEventSimple(myEvent, sessionEvent.getCurrentUserAttributes(), sessionEvent.getPriorUserAttributes(), true);
        }
        // Reports entry 14 with a single null argument, the same shape that submitMap takes when
        // it receives null.
        this.tracker.report(strings[14], elapsed(), new Object[]{null});
    }

    public void submitMap(Map<Object, Object> map) {
        // A null map means "send the current record" and maps to sendCurrent.
        if (map == null) {
            sendCurrent();
            return;
        }
        MetaData myEvent = null;
        try {
            // A parse failure leaves myEvent null, so the failure is logged and reported and no
            // state changes.
            myEvent = MetaData.fromJson(JsonConverter.toJsonObject(map), this.appConfig);
        } catch (JSONException e) {
            Logger.logImportantWarning(logTag, strings[5], e);
            this.appConfig.getErrorReporter().report(ErrorType.SERIALIZATION, e);
        }
        if (myEvent != null) {
            submitEvent(myEvent);
        }
    }

    /**
     * With deferAsync false and a candidate that isDifferent judges equivalent, the new record
     * replaces the stored one and completes without any listener. For example, prior seq 4 and
     * candidate seq 4, with the same attributes, the same tag and a MetaData prior, is stored
     * directly; candidate seq 5 is dispatched.
     */
    synchronized void queueEvent(MetaData event, String currentUserAttributes, String priorUserAttributes, boolean deferAsync, ConfigSource previousResults, Set<Long> priorKeys, boolean sync, Request metrics, Callback onComplete) {
        final Fetch state = this.currentState.get();
        final StartupEvent priorEvent = state.getStored();
        final StartupEvent currentEvent = new StartupEvent(this.deviceId, currentUserAttributes, priorUserAttributes, this.appConfig.getRuntime().getAppVersion(), this.appConfig.getRuntime().getSdkVersion(), event, priorKeys, MiscUtils.getLabel(), true);
        if (!deferAsync && !isDifferent(priorEvent, currentEvent)) {
            state.store(currentEvent);
            onComplete.onSuccess();
            return;
        }
        // The sequence number is captured before dispatch so the sync callback can compare it
        // against whatever is stored when the chain finishes.
        final int eventid = event.getSequenceNumber();
        this.dispatchSync(event, new MetaDataSyncCallback(this, state, eventid, onComplete, currentEvent, event, previousResults, priorKeys, sync, metrics));
    }

    /**
     * Turns each DebugFlags value into a plain map through its JSON, so the tracker receives only
     * maps, lists and primitives.
     */
    private static Map<String, Map<Object, Object>> toPayloadMaps(Map<String, DebugFlags> map) throws JSONException {
        Map<String, Map<Object, Object>> result = new HashMap<>();
        for (Map.Entry<String, DebugFlags> item : map.entrySet()) {
            result.put(item.getKey(), JsonConverter.toMap(item.getValue().toJson()));
        }
        return result;
    }

    /**
     * Inverse of toPayloadMaps, used when rebuilding a snapshot from reported data.
     */
    private Map<String, DebugFlags> fromPayloadMaps(Map<String, Map<Object, Object>> map) throws JSONException {
        Map<String, DebugFlags> result = new HashMap<>();
        for (Map.Entry<String, Map<Object, Object>> item : map.entrySet()) {
            try {
                result.put(item.getKey(), (DebugFlags) DebugFlags.fromJson(JsonConverter.toJsonObject(item.getValue()), this.appConfig));
            } catch (ClassCastException e) {
                // Rewrapped so callers such as storeSnapshot need to catch only JSONException.
                throw new JSONException(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Rebuilds an Event from the same plain pieces that storeAndNotify reports, swaps it in and
     * posts an UNCHANGED transition, without reporting back to the tracker. A parse error is
     * caught before getAndSet runs, so config keeps its old value.
     */
    private synchronized void storeSnapshot(Map<Object, Object> initEvent, Map<String, Map<Object, Object>> variables, Map<String, Map<Object, Object>> winners, Map<String, Long> testIdsByVariable, Set<Long> testIds, Set<String> variableNames, List<Object> matchers) {
        try {
            Event nextConfig = new Event(StartupEvent.parse(JsonConverter.toJsonObject(initEvent), this.appConfig), fromPayloadMaps(variables), fromPayloadMaps(winners), testIdsByVariable, testIds, variableNames, ListItem.fromJson(JsonConverter.toJsonArray(matchers)));
            Event oldConfig = this.config.getAndSet(nextConfig);
            swapSnapshot(oldConfig, nextConfig, TransitionType.UNCHANGED);
        } catch (JSONException e) {
            Logger.logImportantWarning(logTag, strings[0], e);
            this.appConfig.getErrorReporter().report(ErrorType.SERIALIZATION, e);
        } catch (ConfigFormatException e2) {
            Logger.logImportantWarning(logTag, strings[1], e2);
            this.appConfig.getErrorReporter().report(ErrorType.SERIALIZATION, e2);
        }
    }

    private synchronized void storeAndNotify(StartupEvent initEvent, Map<String, DebugFlags> variables, Map<String, DebugFlags> winners, Map<String, Long> testIdsByVariable, Set<Long> testIds, Set<String> variableNames, List<ListItem> matchers) {
        // The snapshot is swapped and the CHANGED transition is posted before reporting, so a
        // serialization failure below does not undo the swap.
        Event nextConfig = new Event(initEvent, variables, winners, testIdsByVariable, testIds, variableNames, matchers);
        Event oldConfig = this.config.getAndSet(nextConfig);
        swapSnapshot(oldConfig, nextConfig, TransitionType.CHANGED);
        try {
            this.tracker.report(strings[11], elapsed(), new Object[]{JsonConverter.toMap(initEvent.toJson()), toPayloadMaps(variables), toPayloadMaps(winners), testIdsByVariable, testIds, variableNames, JsonConverter.toList(ListItem.toJson(matchers))});
        } catch (JSONException e) {
            Logger.logImportantWarning(logTag, strings[12], e);
            this.appConfig.getErrorReporter().report(ErrorType.SERIALIZATION, e);
        }
    }

    synchronized void processEvent(MetaData event, ConfigSource previousResults, StartupEvent startupEvent, Set<Long> priorKeys, boolean userInitiated, Request metrics) {
        // The previously removed entries are copied into a new list, so adding to it does not
        // change previousResults.
        List<CachedResource> removedStates = new ArrayList<>(previousResults.getRemoved());
        Map<Long, CachedResource> previousStates = previousResults.getEntries();
        // The attribute store is updated first so that currentMetrics carries the new attributes,
        // the clock time and this request's sequence number.
        this.attributeStore.update(event.getAttributeConfig(), metrics);
        Request currentMetrics = metrics.withAttributes(this.attributeStore.getAttributes()).withTime(this.clock.now()).withSequenceNumber(event.getSequenceNumber());
        Map<String, DebugFlags> variables = new HashMap<>();
        Map<String, DebugFlags> winners = new HashMap<>();
        Map<String, Long> testIdsByVariable = new HashMap<>();
        Map<Long, CachedResource> currentStates = new HashMap<>();
        Set<Long> testIds = new HashSet<>();
        List<ListItem> matchers = new ArrayList<>();
        ResourceCollector resources = ResourceCollector.create();
        // True when the request-level conditions do not all hold; null conditions count as all
        // matching, which makes this false.
        boolean fastForward = !allMatch(event.getConditions(), currentMetrics);
        // The baseline winners are built only on a first evaluation with no prior keys, or when
        // the user started the update.
        if (priorKeys.isEmpty() || userInitiated) {
            buildBaseline(event, winners, testIdsByVariable, matchers, currentMetrics, this.appConfig);
        }
        Set<String> variableNames = collectKeys(event, priorKeys, currentMetrics);
        collectActiveStates(event, previousStates, currentStates, variables, testIds, testIdsByVariable, matchers, resources, priorKeys, currentMetrics, this.appKey, this.userId, this.appConfig);
        Iterator<MatchRule> it = event.getRules().iterator();
        while (it.hasNext()) {
            MatchRule rule = it.next();
            // A rule's matcher is kept if any anyOf condition holds, or if all allOf conditions
            // hold and fastForward is false. An empty anyOf never matches, and a null allOf always
            // matches.
            if (anyMatches(rule.getAnyOf(), currentMetrics) || (allMatch(rule.getAllOf(), currentMetrics) && !fastForward)) {
                matchers.add(rule.getMatcher());
            }
        }
        // Entries present before but absent now are added to the removed list. For example,
        // previous ids {1,2} and current {2,3} add entry 1's resource.
        Iterator<Map.Entry<Long, CachedResource>> it2 = previousStates.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry<Long, CachedResource> entry = it2.next();
            Long id = entry.getKey();
            if (!currentStates.containsKey(id)) {
                removedStates.add(entry.getValue());
            }
        }
        // Resources are prefetched before the snapshot is stored and results are posted.
        this.prefetcher.prefetch(resources.getResources());
        storeAndNotify(startupEvent, variables, winners, testIdsByVariable, testIds, variableNames, matchers);
        ConfigSource results = new ConfigSource(currentStates, removedStates, -1L);
        notifyUpdate(results);
        Logger.logImportantVerbose(logTag, strings[16] + variableNames);
        Logger.logImportantInfo(logTag, strings[15]);
    }

    /**
     * A null evaluation counts as no match, and an empty list returns false.
     */
    private static boolean anyMatches(List<Condition> matchers, Request metrics) {
        for (Condition matcher : matchers) {
            Boolean result = matcher.evaluate(metrics);
            if (result != null && result.booleanValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null list or an empty list returns true; a single null or false evaluation returns false.
     */
    private static boolean allMatch(List<Condition> matchers, Request metrics) {
        if (matchers == null) {
            return true;
        }
        for (Condition matcher : matchers) {
            Boolean result = matcher.evaluate(metrics);
            if (result == null || !result.booleanValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the request with a filter on priorKeys and a targeting filter on the metrics; the same
     * filter instances are shared by the collector and the visitor.
     */
    private static Set<String> collectKeys(MetaData event, Set<Long> priorKeys, Request metrics) {
        KeyCollector collector = new KeyCollector();
        KeySetFilter keyFilter = new KeySetFilter(priorKeys);
        KeyCollector.setKeyFilter(collector, keyFilter);
        StateEvaluator targeting = new StateEvaluator(metrics);
        KeyCollector.setTargetingFilter(collector, targeting);
        KeyCollectingVisitor visitor = new KeyCollectingVisitor(collector);
        visitor.addFilter(keyFilter);
        visitor.addFilter(targeting);
        event.accept(visitor);
        return KeyCollector.getKeys(collector);
    }

    /**
     * Wires a key gate in front of a composite of the state collector and the resource gatherer.
     * Filters are added in the order targeting, key, override, combined, result. All the
     * cross-references are set before accept, because the visit reads them through the shared
     * filter instances.
     */
    private static void collectActiveStates(MetaData event, Map<Long, CachedResource> previousStates, Map<Long, CachedResource> currentStates, Map<String, DebugFlags> variables, Set<Long> testIds, Map<String, Long> testIdsByVariable, List<ListItem> matchers, ResourceCollector resources, Set<Long> keep, Request metrics, String clientKey, String userId, AppConfig appConfig) {
        ActiveStateCollector collector = new ActiveStateCollector(previousStates, currentStates, testIds, variables, testIdsByVariable, matchers, appConfig);
        KeyGate keyGate = new KeyGate(null);
        ResourceGatherer gatherer = new ResourceGatherer(resources);
        CompositeHandler top = new CompositeHandler(keyGate, new CompositeHandler(collector, gatherer));
        StateEvaluator targeting = new StateEvaluator(metrics);
        OverrideFilter overrideFilter = new OverrideFilter();
        CombinedFilter combinedFilter = new CombinedFilter();
        KeySetFilter keyFilter = new KeySetFilter(keep);
        ResultFilter resultFilter = new ResultFilter();
        ConfigVisitor visitor = new ConfigVisitor(clientKey, userId, top);
        visitor.addFilter(targeting);
        visitor.addFilter(keyFilter);
        visitor.addFilter(overrideFilter);
        visitor.addFilter(combinedFilter);
        visitor.addFilter(resultFilter);
        CombinedFilter.setOverrideFilter(combinedFilter, overrideFilter);
        CombinedFilter.setTargetingFilter(combinedFilter, targeting);
        CombinedFilter.setKeyFilter(combinedFilter, keyFilter);
        OverrideFilter.setVisitor(overrideFilter, visitor);
        KeyGate.setTargetingFilter(keyGate, targeting);
        KeyGate.setKeyFilter(keyGate, keyFilter);
        KeyGate.setCombinedFilter(keyGate, combinedFilter);
        ResourceGatherer.setCombinedFilter(gatherer, combinedFilter);
        collector.resultFilter = resultFilter;
        collector.combinedFilter = combinedFilter;
        event.accept(visitor);
    }

    /**
     * Fills winners, testIdsByVariable and matchers through a visitor limited by targeting and a
     * baseline filter.
     */
    private static void buildBaseline(MetaData event, Map<String, DebugFlags> winners, Map<String, Long> testIdsByVariable, List<ListItem> matchers, Request metrics, AppConfig appConfig) {
        BaselineBuilder builder = new BaselineBuilder(winners, testIdsByVariable, matchers, appConfig);
        BaselineFilter baselineFilter = new BaselineFilter();
        BaselineBuilder.setBaselineFilter(builder, baselineFilter);
        StateEvaluator targeting = new StateEvaluator(metrics);
        BaselineBuilder.setTargetingFilter(builder, targeting);
        event.accept(new BaselineVisitor(builder).addFilter(targeting).addFilter(baselineFilter));
    }

    // true when the candidate has to go through the observers instead of replacing the prior record
    private static boolean isDifferent(StartupEvent prior, StartupEvent candidate) {
        // The tests short-circuit in order. The attribute and version-tag comparisons call equals
        // on the candidate's values, so those must be non-null whenever the earlier tests fall
        // through.
        return prior == null || candidate.getRequest().getSequenceNumber() > prior.getRequest().getSequenceNumber() || !(prior.getRequest() instanceof MetaData) || !candidate.getCurrentUserAttributes().equals(prior.getCurrentUserAttributes()) || !candidate.getVersionTag().equals(prior.getVersionTag());
    }

    public synchronized void addListener(SessionCallback listener) {
        this.listeners.add(listener);
    }

    /**
     * The result task is posted to the callback thread, so the tracker report below can run before
     * any listener sees the results.
     */
    private synchronized void notifyUpdate(final ConfigSource results) {
        this.appConfig.getRuntime().post(ThreadKind.CALLBACK, new NotifyResultsTask(this, results));
        this.tracker.report(strings[17], elapsed(), new Object[0]);
    }

    synchronized void notifyTests() {
        // Posted to the callback thread like the other notifications, so the caller never runs
        // listener code itself.
        this.appConfig.getRuntime().post(ThreadKind.CALLBACK, new TestsNotifyTask(this));
    }

    private synchronized void swapSnapshot(Event oldConfig, Event newConfig, TransitionType origin) {
        // Both the old and new snapshots travel with the task; oldConfig may be null on the first
        // swap.
        this.appConfig.getRuntime().post(ThreadKind.CALLBACK, new TransitionNotifyTask(this, oldConfig, newConfig, origin));
    }

    final boolean isStateChanged() {
        // Compares references, not contents: a holder equal in value to baseState still counts as
        // changed.
        return this.currentState.get() != this.baseState;
    }

    public StartupEvent getCurrentEvent() {
        // Returns null when the current holder has no stored record.
        return this.currentState.get().getStored();
    }

    /**
     * Returns the snapshot's own id set, or an immutable empty set before any snapshot exists.
     */
    public synchronized Set<Long> getActiveKeys() {
        Event current = this.config.get();
        if (current != null) {
            return current.getActiveIds();
        }
        return Collections.emptySet();
    }

    private static String[] loadStrings() {
        // Eighteen entries, indices 0 to 17, each decoded once; every index used in this class
        // falls in that range.
        String[] array = new String[18];
        array[0] = decode("");
        array[1] = decode("");
        array[2] = decode("");
        array[3] = decode("");
        array[4] = decode("");
        array[5] = decode("");
        array[6] = decode("");
        array[7] = decode("");
        array[8] = decode("");
        array[9] = decode("");
        array[10] = decode("");
        array[11] = decode("");
        array[12] = decode("");
        array[13] = decode("");
        array[14] = decode("");
        array[15] = decode("");
        array[16] = decode("");
        array[17] = decode("");
        return array;
    }

    // XOR with a repeating five-value key
    private static String decode(String encoded) {
        // The key for each character is chosen by position modulo 5; for example, position 7 uses
        // the key for 7 % 5 = 2. Because XOR is its own inverse, decoding a result again gives
        // back the input.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
