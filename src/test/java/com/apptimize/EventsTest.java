/*
 * These Robolectric tests check the event queue. Each test builds a SessionManager over an
 * in-memory store and drives it through recordEvent, setUserId, prepareEvent or hook dispatch. It
 * then waits for the manager's worker before reading what would be uploaded. MemoryStore keeps
 * queued events in a TreeMap keyed by id, so reads come back in id order and an acknowledgement
 * removes entries by id. The last two tests instead set up the whole library through its static
 * entry points and inspect shared state.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /** The events' cache store kept in memory (the SQL store's statements are hidden strings). */
    static class MemoryStore implements CacheHandle, CacheStore, StorageEditor {
        /**
         * Keyed by event id and kept in ascending key order. readEvents therefore lists events by
         * id, and readState returns the one with the highest id.
         */
        final TreeMap<Long, JSONObject> events = new TreeMap<>();
        /**
         * The key/value side behind get, put and remove. disabledLibraryQueuesNothing reads this
         * map directly to see what was persisted.
         */
        final Map<String, String> values = new HashMap<>();

        /**
         * One object plays the handle, store, session and editor roles. A write through any of
         * those views lands in the same two maps.
         */
        public CacheStore getStore() { return this; }
        public CacheSession openSession() { return this; }
        public StorageEditor createAccessor() { return this; }
        /**
         * reset, commit and close do nothing, because every write applies to the maps at once and
         * there is no transaction to finish.
         */
        public void reset() { }
        public String get(String key) { return values.get(key); }
        /**
         * The newest event by id, or null when nothing is queued. It is not a separate state
         * record.
         */
        public synchronized JSONObject readState() { return events.isEmpty() ? null : events.lastEntry().getValue(); }
        public synchronized int getQueuedCount() { return events.size(); }
        /**
         * Returns a copy, so callers can iterate after the lock is released without racing later
         * writes.
         */
        public synchronized List<JSONObject> readEvents() { return new ArrayList<>(events.values()); }
        public void commit() { }
        public void close() { }
        public void put(String key, String value) { values.put(key, value); }
        public void remove(String key) { values.remove(key); }

        /**
         * Each entry is stored under its id, so a second entry with the same id replaces the
         * first. JSONException is rethrown unchecked because the method declares no checked
         * exception.
         */
        public synchronized void putExperiments(List<EventJson> list) {
            try {
                for (EventJson e : list) events.put(e.id, e.toJson());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Despite the name, this removes events: each record's id is dropped from the queue.
         * TreeMap.remove ignores ids that are not present.
         */
        public synchronized void putRecords(List<JSONObject> records) {
            try {
                for (JSONObject r : records) events.remove(EventJson.idOf(r));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Empty methods whose only use is to supply hookable Method objects with two call shapes.
     * Since the bodies do nothing, any queued event must come from the hook handlers.
     */
    public static class OtherAnalytics {
        public void logEvent(String name, Bundle params) { }
        public void trackEvent(String name, Map<String, Object> props, Double value) { }
    }

    private MemoryStore store;
    private SessionManager sm;

    @Before
    public void setUp() {
        store = new MemoryStore();
        ConfigStorage storage = new ConfigStorage();
        // A fresh config and store for every test. stateIsRestoredFromTheStore later reuses this
        // manager's environment with the same store.
        sm = new SessionManager(new AppConfig(storage, new ConfigDefaults(), new ConfigStorageReader(storage)), store);
    }

    @After
    public void tearDown() {
        // sm may have been reassigned by the time this runs, so the manager closed here is
        // whichever one the test left in place.
        sm.close();
    }

    /**
     * The test waits until the worker has run a countdown posted after the test's own calls,
     * relying on the worker running posts in order. Only then does it read the uploadables. A
     * 20-second timeout fails the test instead of hanging it.
     */
    private List<JSONObject> uploadables() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        sm.worker.post(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return sm.getUploadables();
    }

    /**
     * optString yields an empty entry for a record without a type rather than throwing, so the
     * order-of-types assertions still run.
     */
    private static List<String> types(List<JSONObject> events) {
        List<String> out = new ArrayList<>();
        for (JSONObject e : events) out.add(e.optString("type"));
        return out;
    }

    /**
     * A connection that does no I/O, so the loopback URL is never contacted. It is handed to
     * onUploaded as the server's reply.
     */
    private static HttpURLConnection answer() throws Exception {
        return new HttpURLConnection(new URL("http://127.0.0.1/")) {
            public void disconnect() { }
            public boolean usingProxy() { return false; }
            public void connect() { }
        };
    }

    @Test
    public void eventIsStampedStoredAndTakenOutWhenUploaded() throws Exception {
        Map<String, Object> props = new HashMap<>();
        props.put("value", 2.5);
        // Traced: "first" gets sequence number 1 and "second" gets 2, each with a later timestamp.
        // After the upload is acknowledged, only a RESPONSE record remains, covering first=1 to
        // last=2 and numbered 3 itself.
        sm.recordEvent("first", EventSource.CUSTOM, props);
        sm.recordEvent("second", EventSource.CUSTOM, new HashMap<String, Object>());
        List<JSONObject> sent = uploadables();
        assertEquals(2, sent.size());
        assertEquals("first", sent.get(0).getString("name"));
        assertEquals(2.5, sent.get(0).getJSONObject("params").getDouble("value"), 0);
        assertEquals(1, EventJson.readSequenceNumber(sent.get(0)));
        assertEquals(2, EventJson.readSequenceNumber(sent.get(1)));
        assertTrue(EventJson.readTimestamp(sent.get(1)) > EventJson.readTimestamp(sent.get(0)));
        // Reading the uploadables does not dequeue anything. Both events stay counted until
        // onUploaded.
        assertEquals(2, sm.countQueuedEvents());

        sm.onUploaded(sent, answer());
        List<JSONObject> left = uploadables();
        assertEquals(Collections.singletonList("RESPONSE"), types(left));
        assertEquals(1, left.get(0).getLong("first"));
        assertEquals(2, left.get(0).getLong("last"));
        assertEquals(3, EventJson.readSequenceNumber(left.get(0)));
    }

    @Test
    public void userIdChangeQueuesMarkersAndStampsLaterEvents() throws Exception {
        // Setting the same id twice is expected to queue USER_START and USER_END, both ahead of
        // the event recorded between the calls. The END record names no previous user, and every
        // record carries "alice".
        sm.setUserId("alice");
        sm.recordEvent("e", EventSource.CUSTOM, new HashMap<String, Object>());
        sm.setUserId("alice");
        List<JSONObject> sent = uploadables();
        assertEquals(java.util.Arrays.asList("USER_START", "USER_END", "EVENT"), types(sent));
        assertEquals("alice", sent.get(0).getString("newUser"));
        assertFalse(sent.get(1).has("previousUser"));
        assertEquals("alice", EventJson.readUserId(sent.get(1)));
        assertEquals("alice", EventJson.readUserId(sent.get(2)));
    }

    @Test
    public void stateIsRestoredFromTheStore() throws Exception {
        sm.setUserId("bob");
        sm.recordEvent("e", EventSource.CUSTOM, new HashMap<String, Object>());
        uploadables();
        sm.close();
        // The closed manager's environment is reused, so only the store carries state across the
        // restart. The new event must continue the numbering and the user id rather than start
        // again at 1 with no user.
        sm = new SessionManager(sm.environment, store);
        sm.recordEvent("f", EventSource.CUSTOM, new HashMap<String, Object>());
        List<JSONObject> sent = uploadables();
        JSONObject last = sent.get(sent.size() - 1);
        assertEquals(4, EventJson.readSequenceNumber(last));
        assertEquals("bob", EventJson.readUserId(last));
    }

    @Test
    public void gapMarkerWhenTimeGoesBack() throws Exception {
        ParamsEvent now = new ActivityTarget(EventType.EVENT).setName("now").build();
        // Both events are stamped first. The second one's time is then moved 120000 ms before the
        // first's, so posting them in this order runs time backwards.
        sm.prepareEvent(now);
        ParamsEvent earlier = new ActivityTarget(EventType.EVENT).setName("earlier").build();
        sm.prepareEvent(earlier);
        earlier.setEventTime(now.getRecordedTime() - 120000);
        sm.eventQueue.postEvent(now, FlushReason.NONE);
        sm.eventQueue.postEvent(earlier, FlushReason.IMMEDIATE);
        List<JSONObject> sent = uploadables();
        assertEquals(java.util.Arrays.asList("EVENT", "GAP", "EVENT"), types(sent));
        // The GAP spans from just after the first event (start = its time + 1) to the second's
        // time, so start is later than end.
        assertEquals(now.getRecordedTime() + 1, sent.get(1).getLong("start"));
        assertEquals(now.getRecordedTime() - 120000, sent.get(1).getLong("end"));
    }

    @Test
    public void overflowMarkerThenEventsAreDropped() throws Exception {
        // 1001 recordings yield 1000 queued items: e0 through e998, then an OVERFLOW record whose
        // count matches those 999 events. The last two recordings leave no trace.
        for (int i = 0; i < 1001; i++) {
            sm.recordEvent("e" + i, EventSource.CUSTOM, new HashMap<String, Object>());
        }
        List<JSONObject> sent = uploadables();
        assertEquals(1000, sent.size());
        JSONObject last = sent.get(999);
        assertEquals("OVERFLOW", last.getString("type"));
        assertEquals(999, last.getInt("count"));
        assertEquals("e998", sent.get(998).getString("name"));
    }

    @Test
    public void eventsWaitForTheSourceWhitelist() throws Exception {
        // After this call events are held rather than queued until a source whitelist arrives. The
        // whitelist then admits CUSTOM and discards the held TOUCH event.
        sm.handleUnfilteredEvent();
        sm.recordEvent("kept", EventSource.CUSTOM, new HashMap<String, Object>());
        sm.recordEvent("dropped", EventSource.TOUCH, new HashMap<String, Object>());
        assertEquals(0, uploadables().size());
        sm.setEnabledEventTypes(Collections.singleton(EventSource.CUSTOM));
        List<JSONObject> sent = uploadables();
        assertEquals(1, sent.size());
        assertEquals("kept", sent.get(0).getString("name"));
    }

    @Test
    public void disabledLibraryQueuesNothing() throws Exception {
        // With the library disabled nothing is queued. The user id is still written through the
        // store's editor.
        sm.environment.storage.setEnabled(false);
        sm.recordEvent("e", EventSource.CUSTOM, new HashMap<String, Object>());
        sm.setUserId("carol");
        assertEquals(0, uploadables().size());
        assertEquals("carol", store.values.get(""));
    }

    @Test
    public void hookedCallsOfOtherLibrariesReachTheQueue() throws Exception {
        ApiSyncer syncer = new ApiSyncer(sm);
        // The module init task runs before any hook is registered. Then each simulated call goes
        // through dispatchHook exactly as an intercepted call would.
        new ModuleInitTask(syncer).run();

        Method logEvent = OtherAnalytics.class.getMethod("logEvent", String.class, Bundle.class);
        Method trackEvent = OtherAnalytics.class.getMethod("trackEvent", String.class, Map.class, Double.class);
        ApptimizeCore.addHookOnceWithArgs(logEvent, new BundleHandler(syncer, EventSource.DEFAULT));
        ApptimizeCore.addHookOnceWithArgs(trackEvent, new TrackEventWithValueHandler(syncer, "amount", EventSource.CUSTOM));

        Bundle bundle = new Bundle();
        bundle.putString("item", "book");
        OtherAnalytics other = new OtherAnalytics();
        ApptimizeCore.dispatchHook(other, logEvent, null, new Object[] {"purchase", bundle});
        // Three dispatched calls yield two events. The test expects this second call, with its
        // empty name, to be the one skipped.
        ApptimizeCore.dispatchHook(other, logEvent, null, new Object[] {"", bundle});
        Map<String, Object> props = new HashMap<>();
        props.put("k", "v");
        ApptimizeCore.dispatchHook(other, trackEvent, null, new Object[] {"paid", props, 3.0});

        List<JSONObject> sent = uploadables();
        assertEquals(2, sent.size());
        assertEquals("purchase", sent.get(0).getString("name"));
        assertEquals("book", sent.get(0).getJSONObject("params").getString("item"));
        assertEquals("default", sent.get(0).getString("source"));
        JSONObject paid = sent.get(1).getJSONObject("params");
        assertEquals(3.0, paid.getDouble("amount"), 0);
        assertEquals("v", paid.getString("k"));
        // The tracked value is merged into the queued params, while the caller's map stays
        // unchanged.
        assertFalse(props.containsKey("amount"));
    }

    /** The start gives ExperimentManager both analytics bridges to tell of test runs; their library's name is hidden, so both stay off. */
    @Test
    public void theStartPutsTheAnalyticsBridgesInTheListThatTestRunsAreToldTo() throws Exception {
        // Clearing the controller lets setup run its full start again, even if an earlier test
        // already set the library up.
        Apptimize.controller = null;
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key");
        Field told = ExperimentManager.class.getDeclaredField("analyticsBridges");
        told.setAccessible(true);
        List<?> bridges = (List<?>) told.get(Apptimize.experimentManager);
        assertEquals(2, bridges.size());
        assertTrue(bridges.get(0) instanceof ReflectionBridge && bridges.get(1) instanceof ReflectiveBridge);
        assertFalse(((ReflectionHook) bridges.get(0)).isEnabled() || ((ReflectionHook) bridges.get(1)).isEnabled());
    }

    /** A variable that the app reads tells the paired dashboard of its test (the message's keys are hidden: blank). */
    @Test
    public void aReadVariableTellsTheDashboardOfItsTest() throws Exception {
        // The finally block turns debuggable back off, so a failed assertion does not leave
        // pairing enabled for later tests.
        PairingTest.debuggable(true);
        try {
            PairingTest.setup(PairingTest.on());
            MetaData meta = SyncTest.meta(1, "");
            meta.findTest(7L).getExperiments().add(new NamedState(new JSONObject().put("", "x"), "v"));
            Apptimize.experimentManager.trackEventWithCallback(meta, "h", "", new SyncTest.Done());
            // The queue is taken only after the metadata is tracked, so the message checked below
            // is one produced by the variable read.
            RingBuffer<?> queue = PairingTest.drainedQueue();
            Apptimize.getString("v", "d");
            assertEquals(7, ((JSONObject) queue.toList().get(0)).getLong(""));
        } finally {
            PairingTest.debuggable(false);
        }
    }
}
