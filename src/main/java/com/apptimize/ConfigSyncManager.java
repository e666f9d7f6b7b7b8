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

public class ConfigSyncManager implements SyncComponent {
    static final String logTag = ConfigSyncManager.class.getSimpleName();
    private static final String[] strings = loadStrings();
    private final String appKey;
    private final SdkContext context;
    private final MessageChannel bridge;
    private final DataStore dataSource;
    private final String deviceId;
    private final AttributeStore keyProvider;
    private TimeSource clock;
    private String label;
    private final ConfigState initialState;
    private final ConfigState baseState;
    private AtomicInteger pendingCount = new AtomicInteger(0);
    private AtomicReference<ConfigState> currentState = new AtomicReference<>();
    private AtomicReference<ConfigSnapshot> config = new AtomicReference<>();
    private final List<ConfigObserver> targets;
    private final ConfigRecorder recorder;
    private final ResourcePrefetcher settings;
    List<SnapshotListener> listeners = new CopyOnWriteArrayList<>();

    public ConfigSyncManager(ConfigState baseState, DataStore dataSource, DataStore cache, List<ConfigObserver> targets, ConfigRecorder recorder, ResourcePrefetcher settings, AttributeStore keyProvider, String clientKey, String env, String userId, SdkContext context, TimeSource clock) {
        this.currentState.set(baseState);
        this.baseState = baseState;
        this.dataSource = dataSource;
        this.targets = targets;
        this.recorder = recorder;
        this.settings = settings;
        this.keyProvider = keyProvider;
        this.appKey = clientKey;
        this.deviceId = userId;
        this.context = context;
        this.clock = clock;
        setLabel(env);
        SdkLog.logInfo(logTag, strings[9]);
        this.initialState = new ConfigState(cache, context, true);
        // a cached record means the pending state takes over right away
        if (this.initialState.getRecord() != null) {
            StateUtils.setAndReturn(this.currentState, this.initialState).reset();
        }
        MessageChannel channel = null;
        try {
            channel = new MessageChannelBuilder(this).register(strings[7], ConfigSyncManager.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class)).register(strings[10], ConfigSyncManager.class.getDeclaredMethod("", new Class[0])).register(strings[8], ConfigSyncManager.class.getDeclaredMethod("", Map.class)).build(this.context.getSettings());
        } catch (NoSuchMethodException e) {
            SdkLog.logImportantError(logTag, strings[6], e);
        }
        this.bridge = channel;
        setLabel(env);
    }

    @Override
    public synchronized long elapsed() {
        Adler32 adler = new Adler32();
        Set<Long> activeKeys = new HashSet<>();
        Set<String> tests = new HashSet<>();
        ConfigSnapshot snapshot = this.config.get();
        if (snapshot != null) {
            activeKeys = snapshot.getActiveIds();
            tests = snapshot.getActiveNames();
        }
        CryptoUtils.updateWithLong(adler, CryptoUtils.checksumOf(activeKeys));
        CryptoUtils.updateWithLong(adler, CryptoUtils.checksumOf(tests));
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

    public synchronized void sendEvent(final ConfigMetadata event, final String currentUserAttributes, final String priorUserAttributes, final UpdateBatch userAttributes, final Set<Long> priorKeys, final boolean sync, final TargetingContext metrics, final CompletionStep onComplete) {
        if (!isStateChanged()) {
            queueEvent(event, currentUserAttributes, priorUserAttributes, false, userAttributes, priorKeys, sync, metrics, onComplete);
        } else {
            final SyncRecord priorEvent = new SyncRecord(this.deviceId, currentUserAttributes, priorUserAttributes, this.context.getRuntime().getAppVersion(), this.context.getRuntime().getSdkVersion(), event, priorKeys, StateUtils.getLabel(), false);
            this.baseState.setRecord(priorEvent);
            onComplete.proceed();
        }
    }

    public ConfigSnapshot getSnapshot() {
        return this.config.get();
    }

    public synchronized void processUpdate(final UpdateBatch userAttributes, final Set<Long> priorKeys, final boolean sync, final TargetingContext metrics, final CompletionStep onComplete) {
        ConfigState state = this.currentState.get();
        SyncRecord event2 = state.getRecord();
        if (event2 != null) {
            MetadataBase decision = event2.getMetadata();
            if (decision instanceof ConfigMetadata) {
                this.dispatchAsync(decision, new MetadataApplyStep(this, state, decision, userAttributes, event2, priorKeys, sync, metrics, onComplete));
                return;
            }
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try {
                ConfigSnapshot snapshot = SnapshotLoader.load(this.dataSource.read(), this.context);
                ConfigSnapshot oldConfig = this.config.getAndSet(snapshot);
                swapSnapshot(oldConfig, snapshot, SnapshotSource.LOCAL);
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
            this.dispatchAsync(decision, new CompletionForwardStep(this, onComplete));
            return;
        }
        SdkLog.logImportantDebug(logTag, strings[13]);
        onComplete.proceed();
    }

    private synchronized void applyIfNewer(ConfigState state, MetadataBase decision, UpdateBatch userAttributes, SyncRecord event, Set<Long> priorKeys, boolean sync, TargetingContext metrics) {
        SyncRecord cur = state.getRecord();
        if (cur == null || cur.getMetadata().getSequenceNumber() <= decision.getSequenceNumber()) {
            processEvent((ConfigMetadata) decision, userAttributes, event, priorKeys, sync, metrics);
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    static CompletionStep createSendChain(MetadataBase event, ItemSequence<ConfigObserver> targets, CompletionStep onComplete) {
        SendChain step = new SendChain(targets, onComplete, event);
        return step;
    }

    private static CompletionStep createRetryChain(MetadataBase event, ItemSequence<ConfigObserver> targets, CompletionStep onComplete) {
        RetryChain step = new RetryChain(targets, onComplete, event);
        return step;
    }

    private void dispatchSync(MetadataBase event, CompletionStep onComplete) {
        CompletionStep send = createSendChain(event, ItemSequence.of(this.targets), onComplete);
        send.proceed();
    }

    private void dispatchAsync(MetadataBase event, CompletionStep onComplete) {
        CompletionStep send = createRetryChain(event, ItemSequence.of(this.targets), onComplete);
        send.proceed();
    }

    void flushPending() {
        ConfigState state;
        if (this.context.getSettings().isSyncEnabled() && isStateChanged() && (state = this.currentState.get()) == this.initialState) {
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

    public void submitEvent(ConfigMetadata event) {
        this.pendingCount.set(0);
        ConfigState newState = StateUtils.setAndReturn(this.currentState, this.initialState);
        SdkLog.logInfo(logTag, strings[3]);
        newState.reset();
        newState.commit();
        this.recorder.record(event, "", null, true);
        try {
            this.bridge.send(strings[4], elapsed(), new Object[]{JsonConvert.toMap(event.toJson())});
        } catch (JSONException e) {
            SdkLog.logImportantWarning(logTag, strings[2], e);
            this.context.getErrorReporter().report(ErrorType.SERIALIZATION, e);
        }
    }

    public void sendCurrent() {
        this.initialState.reset();
        ConfigState newState = StateUtils.setAndReturn(this.currentState, this.baseState);
        MetadataBase event = null;
        SyncRecord sessionEvent = newState.getRecord();
        if (sessionEvent != null) {
            event = sessionEvent.getMetadata();
        }
        if (event instanceof ConfigMetadata) {
            ConfigMetadata myEvent = (ConfigMetadata) event;
            this.recorder.record(myEvent, sessionEvent.getCurrentUserAttributes(), sessionEvent.getPriorUserAttributes(), true);
        }
        this.bridge.send(strings[14], elapsed(), new Object[]{null});
    }

    public void submitMap(Map<Object, Object> map) {
        if (map == null) {
            sendCurrent();
            return;
        }
        ConfigMetadata myEvent = null;
        try {
            myEvent = ConfigMetadata.parse(JsonConvert.toJsonObject(map), this.context);
        } catch (JSONException e) {
            SdkLog.logImportantWarning(logTag, strings[5], e);
            this.context.getErrorReporter().report(ErrorType.SERIALIZATION, e);
        }
        if (myEvent != null) {
            submitEvent(myEvent);
        }
    }

    synchronized void queueEvent(ConfigMetadata event, String currentUserAttributes, String priorUserAttributes, boolean deferAsync, UpdateBatch userAttributes, Set<Long> priorKeys, boolean sync, TargetingContext metrics, CompletionStep onComplete) {
        final ConfigState state = this.currentState.get();
        final SyncRecord priorEvent = state.getRecord();
        final SyncRecord currentEvent = new SyncRecord(this.deviceId, currentUserAttributes, priorUserAttributes, this.context.getRuntime().getAppVersion(), this.context.getRuntime().getSdkVersion(), event, priorKeys, StateUtils.getLabel(), true);
        if (!deferAsync && !isDifferent(priorEvent, currentEvent)) {
            state.setRecord(currentEvent);
            onComplete.proceed();
            return;
        }
        final int eventid = event.getSequenceNumber();
        this.dispatchSync(event, new RecordStoreStep(this, state, eventid, onComplete, currentEvent, event, userAttributes, priorKeys, sync, metrics));
    }

    private static Map<String, Map<Object, Object>> toPayloadMaps(Map<String, ConfigEntry> map) throws JSONException {
        Map<String, Map<Object, Object>> result = new HashMap<>();
        for (Map.Entry<String, ConfigEntry> item : map.entrySet()) {
            result.put(item.getKey(), JsonConvert.toMap(item.getValue().toJson()));
        }
        return result;
    }

    private Map<String, ConfigEntry> fromPayloadMaps(Map<String, Map<Object, Object>> map) throws JSONException {
        Map<String, ConfigEntry> result = new HashMap<>();
        for (Map.Entry<String, Map<Object, Object>> item : map.entrySet()) {
            try {
                result.put(item.getKey(), (ConfigEntry) EntryFactory.parse(JsonConvert.toJsonObject(item.getValue()), this.context));
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
        }
        return result;
    }

    private synchronized void storeSnapshot(Map<Object, Object> initEvent, Map<String, Map<Object, Object>> variants, Map<String, Map<Object, Object>> devices, Map<String, Long> numbers, Set<Long> keys, Set<String> tests, List<Object> matchers) {
        try {
            ConfigSnapshot nextConfig = new ConfigSnapshot(SyncRecord.parse(JsonConvert.toJsonObject(initEvent), this.context), fromPayloadMaps(variants), fromPayloadMaps(devices), numbers, keys, tests, EventMatcher.fromJson(JsonConvert.toJsonArray(matchers)));
            ConfigSnapshot oldConfig = this.config.getAndSet(nextConfig);
            swapSnapshot(oldConfig, nextConfig, SnapshotSource.REMOTE);
        } catch (JSONException e) {
            SdkLog.logImportantWarning(logTag, strings[0], e);
            this.context.getErrorReporter().report(ErrorType.SERIALIZATION, e);
        } catch (ConfigFormatException e2) {
            SdkLog.logImportantWarning(logTag, strings[1], e2);
            this.context.getErrorReporter().report(ErrorType.SERIALIZATION, e2);
        }
    }

    private synchronized void storeAndNotify(SyncRecord initEvent, Map<String, ConfigEntry> variants, Map<String, ConfigEntry> devices, Map<String, Long> numbers, Set<Long> keys, Set<String> tests, List<EventMatcher> matchers) {
        ConfigSnapshot nextConfig = new ConfigSnapshot(initEvent, variants, devices, numbers, keys, tests, matchers);
        ConfigSnapshot oldConfig = this.config.getAndSet(nextConfig);
        swapSnapshot(oldConfig, nextConfig, SnapshotSource.LOCAL);
        try {
            this.bridge.send(strings[11], elapsed(), new Object[]{JsonConvert.toMap(initEvent.toJson()), toPayloadMaps(variants), toPayloadMaps(devices), numbers, keys, tests, JsonConvert.toList(EventMatcher.toJson(matchers))});
        } catch (JSONException e) {
            SdkLog.logImportantWarning(logTag, strings[12], e);
            this.context.getErrorReporter().report(ErrorType.SERIALIZATION, e);
        }
    }

    private synchronized void processEvent(ConfigMetadata event, UpdateBatch attributes, SyncRecord snapshot, Set<Long> priorKeys, boolean userInitiated, TargetingContext metrics) {
        List<CachedResource> newDevices = new ArrayList<>(attributes.getRemoved());
        Map<Long, CachedResource> devicesToSend = attributes.getEntries();
        this.keyProvider.update(event.getAttributeConfig(), metrics);
        TargetingContext metrics2 = metrics.withAttributes(this.keyProvider.getAttributes()).withTime(this.clock.now()).withSequenceNumber(event.getSequenceNumber());
        Map<String, ConfigEntry> newVariants = new HashMap<>();
        Map<String, ConfigEntry> allVariants = new HashMap<>();
        Map<String, Long> numbers = new HashMap<>();
        Map<Long, CachedResource> allDevices = new HashMap<>();
        Set<Long> tests = new HashSet<>();
        new HashSet<>();
        List<EventMatcher> matchers = new ArrayList<>();
        ResourceCollector evictor = ResourceCollector.create();
        boolean fastForward = !allMatch(event.getConditions(), metrics2);
        if (priorKeys.isEmpty() || userInitiated) {
            sendRequest(event, allVariants, numbers, matchers, metrics2, this.context);
        }
        Set<String> newKeys = collectKeys(event, priorKeys, metrics2);
        buildRequest(event, devicesToSend, allDevices, newVariants, tests, numbers, matchers, evictor, priorKeys, metrics2, this.appKey, this.label, this.context);
        Iterator<MatchRule> it = event.getRules().iterator();
        while (it.hasNext()) {
            MatchRule track = it.next();
            if (anyMatches(track.getAnyOf(), metrics2) || (allMatch(track.getAllOf(), metrics2) && !fastForward)) {
                matchers.add(track.getMatcher());
            }
        }
        Iterator<Map.Entry<Long, CachedResource>> it2 = devicesToSend.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry<Long, CachedResource> entry = it2.next();
            Long id = entry.getKey();
            if (!allDevices.containsKey(id)) {
                newDevices.add(entry.getValue());
            }
        }
        this.settings.prefetch(evictor.getResources());
        storeAndNotify(snapshot, newVariants, allVariants, numbers, tests, newKeys, matchers);
        UpdateBatch release = new UpdateBatch(allDevices, newDevices, -1L);
        notifyUpdate(release);
        SdkLog.logImportantVerbose(logTag, strings[16] + newKeys);
        SdkLog.logImportantInfo(logTag, strings[15]);
    }

    private static boolean anyMatches(List<TargetingCondition> matchers, TargetingContext metrics) {
        for (TargetingCondition matcher : matchers) {
            Boolean result = matcher.evaluate(metrics);
            if (result != null && result.booleanValue()) {
                return true;
            }
        }
        return false;
    }

    private static boolean allMatch(List<TargetingCondition> matchers, TargetingContext metrics) {
        if (matchers == null) {
            return true;
        }
        for (TargetingCondition matcher : matchers) {
            Boolean result = matcher.evaluate(metrics);
            if (result == null || !result.booleanValue()) {
                return false;
            }
        }
        return true;
    }

    private static Set<String> collectKeys(ConfigMetadata event, Set<Long> priorKeys, TargetingContext metrics) {
        KeyCollector recorder = new KeyCollector();
        KeySetFilter track = new KeySetFilter(priorKeys);
        KeyCollector.setKeyFilter(recorder, track);
        TargetingFilter targeting = new TargetingFilter(metrics);
        KeyCollector.setTargetingFilter(recorder, targeting);
        KeyCollectingVisitor collect = new KeyCollectingVisitor(recorder);
        collect.addFilter(track);
        collect.addFilter(targeting);
        event.accept(collect);
        return KeyCollector.getKeys(recorder);
    }

    private static void buildRequest(ConfigMetadata event, Map<Long, CachedResource> tasks, Map<Long, CachedResource> devices, Map<String, ConfigEntry> variants, Set<Long> keys, Map<String, Long> numbers, List<EventMatcher> matchers, ResourceCollector evictor, Set<Long> keep, TargetingContext metrics, String clientKey, String env, SdkContext context) {
        ResultBuilder req = new ResultBuilder(tasks, devices, keys, variants, numbers, matchers, context);
        KeyGate id = new KeyGate(null);
        ResourceGatherer eviction = new ResourceGatherer(evictor);
        CompositeHandler top = new CompositeHandler(id, new CompositeHandler(req, eviction));
        TargetingFilter targeting = new TargetingFilter(metrics);
        OverrideFilter release = new OverrideFilter();
        CombinedFilter config = new CombinedFilter();
        KeySetFilter track = new KeySetFilter(keep);
        ResultFilter result = new ResultFilter();
        ConfigVisitor visitor = new ConfigVisitor(clientKey, env, top);
        visitor.addFilter(targeting);
        visitor.addFilter(track);
        visitor.addFilter(release);
        visitor.addFilter(config);
        visitor.addFilter(result);
        CombinedFilter.setOverrideFilter(config, release);
        CombinedFilter.setTargetingFilter(config, targeting);
        CombinedFilter.setKeyFilter(config, track);
        OverrideFilter.setVisitor(release, visitor);
        KeyGate.setTargetingFilter(id, targeting);
        KeyGate.setKeyFilter(id, track);
        KeyGate.setCombinedFilter(id, config);
        ResourceGatherer.setCombinedFilter(eviction, config);
        ResultBuilder.setResultFilter(req, result);
        ResultBuilder.setCombinedFilter(req, config);
        event.accept(visitor);
    }

    private static void sendRequest(ConfigMetadata event, Map<String, ConfigEntry> variants, Map<String, Long> numbers, List<EventMatcher> matchers, TargetingContext metrics, SdkContext context) {
        BaselineBuilder req = new BaselineBuilder(variants, numbers, matchers, context);
        BaselineFilter result = new BaselineFilter();
        BaselineBuilder.setBaselineFilter(req, result);
        TargetingFilter targeting = new TargetingFilter(metrics);
        BaselineBuilder.setTargetingFilter(req, targeting);
        event.accept(new BaselineVisitor(req).addFilter(targeting).addFilter(result));
    }

    // true when the candidate has to go through the observers instead of replacing the prior record
    private static boolean isDifferent(SyncRecord prior, SyncRecord candidate) {
        return prior == null || candidate.getMetadata().getSequenceNumber() > prior.getMetadata().getSequenceNumber() || !(prior.getMetadata() instanceof ConfigMetadata) || !candidate.getCurrentUserAttributes().equals(prior.getCurrentUserAttributes()) || !candidate.getVersionTag().equals(prior.getVersionTag());
    }

    public synchronized void addListener(SnapshotListener listener) {
        this.listeners.add(listener);
    }

    private synchronized void notifyUpdate(final UpdateBatch userAttributes) {
        this.context.getRuntime().post(ThreadKind.CALLBACK, new UpdateNotifier(this, userAttributes));
        this.bridge.send(strings[17], elapsed(), new Object[0]);
    }

    private synchronized void notifyTests() {
        this.context.getRuntime().post(ThreadKind.CALLBACK, new TestsNotifier(this));
    }

    private synchronized void swapSnapshot(ConfigSnapshot oldConfig, ConfigSnapshot newConfig, SnapshotSource origin) {
        this.context.getRuntime().post(ThreadKind.CALLBACK, new SnapshotChangeNotifier(this, oldConfig, newConfig, origin));
    }

    final boolean isStateChanged() {
        return this.currentState.get() != this.baseState;
    }

    public SyncRecord getCurrentEvent() {
        return this.currentState.get().getRecord();
    }

    public synchronized Set<Long> getActiveKeys() {
        ConfigSnapshot current = this.config.get();
        if (current != null) {
            return current.getActiveIds();
        }
        return Collections.emptySet();
    }

    private static String[] loadStrings() {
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

    // XOR with a repeating five-value key; the first character is decoded before the length check
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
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
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
