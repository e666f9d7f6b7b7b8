/*
 * Tests how ConfigSyncManager takes in metadata. Each send passes the metadata through the
 * ChangeListener observers, keeps it only when its sequence number is newer, and publishes a new
 * snapshot Event with the active tests, variables and event matchers. Sync implements the
 * recorder, attribute store and prefetcher interfaces itself and passes itself into the manager
 * for all three; its send calls sendEvent with a Done that records the outcome. SessionCallback
 * listeners hear through Threads.notifyExecutor and then the main looper, which deliver drains in
 * that order.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** Builds ConfigSyncManager as ExperimentManager does, and hands it metadata as ExperimentManager does. */
    static class Sync implements ConfigRecorder, AttributeStore, ResourcePrefetcher {
        /**
         * baseCache is shared by the Fetch inside the manager and the one stored() builds, so
         * stored() reads the record the manager wrote.
         */
        final AppConfig config = new SessionProvider().load();
        final CacheHandle baseCache = new StorageTest.MapStore();
        final ConfigSyncManager csm;
        ConfigSource results = new ConfigSource(new HashMap<Long, CachedResource>(), new ArrayList<CachedResource>(), 0L);
        Set<Long> keys = new HashSet<>();

        Sync(ChangeListener... observers) {
            // The manager gets its own second MapStore apart from baseCache, and sees the
            // observers in the order they were passed.
            csm = new ConfigSyncManager(new Fetch(baseCache, config, false), baseCache, new StorageTest.MapStore(), Arrays.asList(observers), this, this, this, "key", "user", "device", config, new ServerClock());
        }

        static Request request() {
            return new Request(null, new HashMap<String, Object>(), new HashMap<String, Object>(), new HashMap<String, Boolean>(), new HashMap<String, Set<String>>(), null, 0);
        }

        /**
         * The URL hash travels in the name slot of trackEventWithCallback with a blank category.
         * Tests read ok right after the call, so the outcome has arrived by the time send returns.
         */
        Done send(MetaData metaData, String urlsHash) {
            Done done = new Done();
            trackEventWithCallback(metaData, urlsHash, "", done);
            return done;
        }

        StartupEvent stored() {
            return new Fetch(baseCache, config, false).getStored();
        }

        /**
         * The manager's queueing path, given a throwaway Done whose outcome no test reads.
         */
        @Override
        public void trackEventSimple(MetaData metaData, String name, String category, boolean important) {
            csm.queueEvent(metaData, name, category, important, results, keys, false, request(), new Done());
        }

        @Override
        public void trackEventWithCallback(MetaData metaData, String name, String category, Callback callback) {
            csm.sendEvent(metaData, name, category, results, keys, false, request(), callback);
        }

        @Override
        public void update(JSONObject attributeConfig, Request request) {
        }

        @Override
        public Map<String, Boolean> getAttributes() {
            return new HashMap<>();
        }

        @Override
        public void prefetch(List<DebugFlags> resources) {
        }
    }

    /**
     * ok stays null until a callback fires, then holds true for success and false for failure.
     */
    static class Done extends Callback {
        Boolean ok;

        @Override
        public void onSuccess() {
            ok = true;
        }

        @Override
        public void onFailure() {
            ok = false;
        }
    }

    /** An observer that lets each step pass (or fails it), and notes what it saw. */
    static class Observer implements ChangeListener {
        final List<String> seen = new ArrayList<>();
        boolean fail;

        @Override
        public void onStart(LoadRequest request, Callback callback) {
            // Records "start" or "stop" plus the sequence number, e.g. "start2" for metadata 2, so
            // tests can check which pass ran on which metadata.
            seen.add("start" + request.getSequenceNumber());
            if (fail) callback.onFailure(); else callback.onSuccess();
        }

        @Override
        public void onStop(LoadRequest request, Callback callback) {
            seen.add("stop" + request.getSequenceNumber());
            if (fail) callback.onFailure(); else callback.onSuccess();
        }
    }

    /**
     * Builds metadata JSON with two tests whose single blank-keyed value is 7 and 8, then appends
     * extra before the closing brace, so extra must begin with a comma. meta(1, "") gives
     * {"sequenceNumber":1,"tests":[{"":7},{"":8}]}.
     */
    static MetaData meta(int sequenceNumber, String extra) throws Exception {
        return MetaData.fromJson(new JSONObject("{\"sequenceNumber\":" + sequenceNumber + ",\"tests\":[{\"\":7},{\"\":8}]" + extra + "}"), null);
    }

    @Test
    public void newMetadataPassesTheObserversAndIsKeptOnlyWhenNewer() throws Exception {
        Observer observer = new Observer();
        Sync s = new Sync(observer);
        // The first metadata takes the observers' start pass ("start2"), yields active ids 7 and
        // 8, and is stored with sequence number 2.
        assertTrue(s.send(meta(2, ""), "h").ok);
        assertEquals(Arrays.asList("start2"), observer.seen);
        Event first = s.csm.getSnapshot();
        assertEquals(new HashSet<>(Arrays.asList(7L, 8L)), first.getActiveIds());
        assertEquals(2, s.stored().getRequest().getSequenceNumber());

        // older metadata from elsewhere: the store step refuses it, the snapshot and the record stay
        assertFalse(s.send(meta(1, ""), "other").ok);
        assertSame(first, s.csm.getSnapshot());
        assertEquals(2, s.stored().getRequest().getSequenceNumber());

        // the same metadata again changes nothing
        assertTrue(s.send(meta(2, ""), "h").ok);
        assertSame(first, s.csm.getSnapshot());

        // a refresh re-applies the stored record through the observers' second pass
        s.csm.processUpdate(s.results, s.keys, false, Sync.request(), new Done());
        assertEquals("stop2", observer.seen.get(observer.seen.size() - 1));
        assertNotSame(first, s.csm.getSnapshot());
        assertEquals(first.getActiveIds(), s.csm.getSnapshot().getActiveIds());
    }

    @Test
    public void aFailedStepPassesTheFailureOnAndThePreviousSnapshotStays() throws Exception {
        Observer observer = new Observer();
        Sync s = new Sync(observer);
        assertTrue(s.send(meta(1, ""), "h").ok);
        Event first = s.csm.getSnapshot();
        observer.fail = true;
        // With every observer step failing, the send reports failure; the snapshot and the stored
        // sequence 1 stay, and a later processUpdate fails in the same way.
        assertFalse(s.send(meta(2, ""), "h").ok);
        assertSame(first, s.csm.getSnapshot());
        assertEquals(1, s.stored().getRequest().getSequenceNumber());
        Done done = new Done();
        s.csm.processUpdate(s.results, s.keys, false, Sync.request(), done);
        assertFalse(done.ok);
        assertSame(first, s.csm.getSnapshot());
    }

    @Test
    public void targetingWorksOutTheActiveTestsAndEventMatchers() throws Exception {
        Sync s = new Sync();
        // a rule with no conditions is kept; one whose condition can't be decided is not
        String rules = ",\"rules\":[{\"matcher\":{\"e\":1}},{\"allOf\":[{}],\"matcher\":{\"e\":2}}]";
        assertTrue(s.send(meta(1, rules), "h").ok);
        assertEquals(new HashSet<>(Arrays.asList(7L, 8L)), s.csm.getActiveKeys());
        // Only the rule with no conditions applies, so a single active test is listed.
        assertEquals(1, s.csm.getSnapshot().getActiveTests().size());
        // metadata conditions that fail hold back the rules that only their all-of conditions would let in
        assertTrue(s.send(meta(2, rules.replace("\"rules\"", "\"conditions\":[{}],\"rules\"")), "h").ok);
        assertTrue(s.csm.getSnapshot().getActiveTests().isEmpty());
        // the active tests follow the newest metadata
        assertTrue(s.send(MetaData.fromJson(new JSONObject("{\"sequenceNumber\":3,\"tests\":[{\"\":7}]}"), null), "h").ok);
        assertEquals(Collections.singleton(7L), s.csm.getActiveKeys());
    }

    static class Listener implements SessionCallback {
        final List<String> heard = new ArrayList<>();

        void note(String what) {
            heard.add(what + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        public void onConfigReceived(boolean isUpdated, ConfigSource configSource) {
            note("results");
        }

        @Override
        public void onSessionStart() {
            note("tests");
        }

        @Override
        public void onTransition(Event previousEvent, Event currentEvent, TransitionType transitionType) {
            note("transition" + (previousEvent == null) + transitionType);
        }
    }

    /**
     * Waits for notifyExecutor to run what was queued, which posts the listener calls to the main
     * looper, then idles the main looper so they run.
     */
    static void deliver() throws Exception {
        Threads.notifyExecutor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listenersHearOnTheMainThreadAfterTheCallbackThread() throws Exception {
        Sync s = new Sync(new Observer());
        Listener listener = new Listener();
        s.csm.addListener(listener);
        assertTrue(s.send(meta(1, ""), "h").ok);
        Event first = s.csm.getSnapshot();
        // Nothing is heard until deliver runs, so listeners are never called inline with the send.
        assertTrue(listener.heard.isEmpty());
        deliver();
        // Each entry is the callback name plus its arguments and whether it ran on the main
        // thread: "transitiontrueCHANGEDtrue" is a transition with no previous event, of type
        // CHANGED, heard on the main thread.
        assertEquals(Arrays.asList("transitiontrueCHANGEDtrue", "resultstrue"), listener.heard);
        assertTrue(s.send(meta(2, ""), "h").ok);
        deliver();
        assertEquals(Arrays.asList("transitiontrueCHANGEDtrue", "resultstrue", "transitionfalseCHANGEDtrue", "resultstrue"), listener.heard);
        assertNotSame(first, s.csm.getSnapshot());
    }
}
