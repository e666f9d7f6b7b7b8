/*
 * Tests the storage layer: fallback sessions of the SQLite cache store, DataStore loading and
 * delayed saving, PropertyBag namespaces and JSON round trips, AttributeStorage reading a saved
 * bag, and ConfigCache state set by the server. MapStore acts as store, session and editor at once
 * over one map, and counts commits so a test can tell whether a save reached it. config(enabled)
 * builds an AppConfig whose storage flag decides whether DataStore writes at all. Saves run on
 * Threads.scheduler, so tests wait on it before reading the map.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /** A cache store kept in a map: the SQLite store's names are hidden strings, so it can't hold values. */
    static class MapStore implements CacheHandle, CacheStore, StorageEditor {
        final Map<String, String> values = new HashMap<>();
        /**
         * Raised once per commit; tests compare it before and after a save to count how many
         * writes reached the store.
         */
        int commits;
        /**
         * Returning this from all three factory methods means reads and writes made through the
         * handle, session or editor all see the same map.
         */
        public CacheStore getStore() { return this; }
        public CacheSession openSession() { return this; }
        public StorageEditor createAccessor() { return this; }
        public void reset() { values.clear(); }
        public String get(String key) { return values.get(key); }
        public JSONObject readState() { return null; }
        public int getQueuedCount() { return 0; }
        public List<JSONObject> readEvents() { return new java.util.ArrayList<>(); }
        public void commit() { commits++; }
        public void close() { }
        public void put(String key, String value) { values.put(key, value); }
        public void remove(String key) { values.remove(key); }
        public void putExperiments(List<EventJson> experiments) { }
        public void putRecords(List<JSONObject> records) { }
    }

    /**
     * A Long registered under key "n": value is what a save writes, loaded records what load
     * handed back, and cleared asks for the key to be removed.
     */
    static class LongValue implements ValueCallback<Long> {
        Long value;
        Long loaded;
        boolean cleared;
        public String getKey() { return "n"; }
        public void onLoaded(Long v) { loaded = v; }
        public boolean isCleared() { return cleared; }
        public Object getValue() { return value; }
    }

    /**
     * A Stopwatch whose methods do nothing and whose elapsed is always 0, so timing plays no part
     * in DataStore's behaviour here.
     */
    static final Stopwatch NO_WATCH = new Stopwatch() {
        public void start() { }
        public void stop() { }
        public void reset() { }
        public long elapsed() { return 0; }
    };

    /**
     * Builds an AppConfig whose ConfigStorage has the given enabled flag; the same storage backs
     * both the config and its reader.
     */
    static AppConfig config(boolean enabled) {
        ConfigStorage storage = new ConfigStorage();
        storage.setEnabled(enabled);
        return new AppConfig(storage, new ConfigDefaults(), new ConfigStorageReader(storage));
    }

    /**
     * Submits a no-op task and blocks on its future, so any earlier task the scheduler ran ahead
     * of it has finished; for a scheduler that runs tasks in order on one thread, that is every
     * task queued before.
     */
    static void awaitScheduler() throws Exception {
        Threads.scheduler.submit(new Runnable() { public void run() { } }).get();
    }

    @Test
    public void cacheStoreGoesAsFarAsItsBlankNamesAllow() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // A single worker thread with an unbounded queue, handed to the database for its
        // background work.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        CacheHandle handle = SqlCacheDatabase.getInstance(app, StoreType.PRIMARY, executor);
        // getInstance keeps one handle per StoreType: the same type returns the same object, while
        // another type yields a different one.
        assertSame(handle, SqlCacheDatabase.getInstance(app, StoreType.PRIMARY, executor));
        assertNotSame(handle, SqlCacheDatabase.getInstance(app, StoreType.ALTERNATE, executor));
        // The database name is blank (the test app gives it a path): the first session is the
        // empty pending one, and creating the tables (blank SQL) fails in SQLite.
        SqlCacheDatabase db = new SqlCacheDatabase(app, StoreType.PRIMARY, executor);
        CacheSession pending = db.openSession();
        assertTrue(pending instanceof PendingCacheSession);
        assertNull(pending.get("k"));
        assertNull(pending.readState());
        assertEquals(0, pending.getQueuedCount());
        pending.commit();
        pending.close();
        // A store that can't be opened is logged and reads as empty.
        CacheSession failed = db.createAccessor();
        assertNull(failed.get("k"));
        assertEquals(0, failed.getQueuedCount());
        failed.close();

        // Reads on an open database: each blank query fails, is logged, and reads as empty.
        SQLiteDatabase memory = SQLiteDatabase.create(null);
        // Building a ReadyCacheSession opens a transaction on the in-memory database; close ends
        // it, as the inTransaction checks on either side show.
        CacheSession session = new ReadyCacheSession(db, memory);
        assertTrue(memory.inTransaction());
        assertNull(session.get("k"));
        assertNull(session.readState());
        assertEquals(0, session.getQueuedCount());
        session.commit();
        session.close();
        assertFalse(memory.inTransaction());
    }

    @Test
    public void dataStoreLoadsSavesDebouncedAndRemovesValues() throws Exception {
        MapStore store = new MapStore();
        // The store holds text: "41" is parsed into Long 41 when load hands the value to the
        // callback.
        store.values.put("n", "41");
        DataStore dataStore = new DataStore(NO_WATCH, store, config(true));
        LongValue value = new LongValue();
        dataStore.register(DataStore.longStore, value);
        dataStore.load();
        assertEquals(Long.valueOf(41), value.loaded);

        value.value = 42L;
        int commits = store.commits;
        // The 60-second save is replaced by the immediate one, so once the scheduler is drained
        // there is exactly one more commit and "42" is written.
        dataStore.scheduleSave(60000);
        dataStore.scheduleSave(0);
        awaitScheduler();
        assertEquals("42", store.values.get("n"));
        assertEquals(commits + 1, store.commits);

        // A cleared value is deleted on persist instead of being written.
        value.cleared = true;
        dataStore.persist();
        assertFalse(store.values.containsKey("n"));

        store.values.put("other", "x");
        dataStore.removeKey("other");
        assertFalse(store.values.containsKey("other"));

        // A stored value that doesn't parse is not handed on.
        store.values.put("n", "not a number");
        value.loaded = null;
        dataStore.load();
        assertNull(value.loaded);

        // With the debug flag on, a value that is null is removed as well.
        value.cleared = false;
        value.value = null;
        Debug.enabled = true;
        try {
            dataStore.persist();
        } finally {
            Debug.enabled = false;
        }
        assertFalse(store.values.containsKey("n"));
    }

    @Test
    public void dataStoreKeepsNothingWhileStorageIsNotAllowed() throws Exception {
        // With storage not allowed, register, scheduleSave, persist and removeKey leave the map as
        // it was and commit nothing: "other" stays, "n" never appears and commits stays 0.
        MapStore store = new MapStore();
        store.values.put("other", "x");
        DataStore dataStore = new DataStore(NO_WATCH, store, config(false));
        LongValue value = new LongValue();
        value.value = 7L;
        dataStore.register(DataStore.longStore, value);
        dataStore.scheduleSave(0);
        awaitScheduler();
        dataStore.persist();
        dataStore.removeKey("other");
        assertEquals(0, store.commits);
        assertEquals("x", store.values.get("other"));
        assertNull(store.values.get("n"));
    }

    @Test
    public void propertyBagKeepsNamespacesAndDetectsChanges() throws Exception {
        PropertyBag bag = new PropertyBag();
        Map<String, Object> user = new HashMap<>();
        user.put("age", 30);
        user.put("city", "Oslo");
        // mergeValues returns true only when something changed; the second merge of the same map
        // returns false, and 30.0 counts as equal to 30.
        assertTrue(bag.mergeValues(KeyNamespace.USER_ATTRIBUTES, user));
        assertFalse(bag.mergeValues(KeyNamespace.USER_ATTRIBUTES, user));
        Map<String, Object> same = new HashMap<>();
        same.put("age", 30.0);
        assertFalse(bag.mergeValues(KeyNamespace.USER_ATTRIBUTES, same));
        Map<String, Object> hidden = new HashMap<>();
        hidden.put("age", 1);
        // The same key in another namespace is a separate entry, so "age" can be 30 for user
        // attributes and 1 for FILTERED.
        assertTrue(bag.mergeValues(KeyNamespace.FILTERED, hidden));

        assertEquals(user, bag.getUnqualifiedValues(KeyNamespace.USER_ATTRIBUTES));
        assertEquals(1, bag.getValue(KeyNamespace.FILTERED, "age"));
        assertTrue(bag.getUnqualifiedValues(KeyNamespace.DEVICE_DATA).isEmpty());
        // The entry filter leaves out FILTERED entries: two remain, and the checked key carries no
        // FILTERED prefix.
        Map<String, Object> visible = bag.getFilteredValues(PropertyBag.createEntryFilter());
        assertEquals(2, visible.size());
        assertNull(KeyNamespace.FILTERED.getUnqualifiedKey(visible.keySet().iterator().next()));

        Map<String, Object> unset = new HashMap<>();
        unset.put("city", null);
        // Merging null for a key removes it, and that counts as a change.
        assertTrue(bag.mergeValues(KeyNamespace.USER_ATTRIBUTES, unset));
        assertNull(bag.getValue(KeyNamespace.USER_ATTRIBUTES, "city"));

        // toJson and fromJson keep every qualified entry. removeMatching then clears one namespace
        // and leaves FILTERED's "age" in place.
        PropertyBag copy = PropertyBag.fromJson(new JSONObject(bag.toJson().toString()));
        assertEquals(bag.getUnmodifiableValues(), copy.getUnmodifiableValues());
        copy.removeMatching(KeyNamespace.USER_ATTRIBUTES);
        assertTrue(copy.getUnqualifiedValues(KeyNamespace.USER_ATTRIBUTES).isEmpty());
        assertEquals(1, copy.getValue(KeyNamespace.FILTERED, "age"));

        // A reader's map is not changed under it by a merge (as from another thread).
        for (String key : bag.getUnmodifiableValues().keySet()) {
            bag.mergeValues(KeyNamespace.DEVICE_DATA, Collections.<String, Object>singletonMap(key, 1));
        }
        // The two entries left before the loop (user and FILTERED "age") are each added again
        // under DEVICE_DATA with the full qualified key as the name, giving 4.
        assertEquals(4, bag.getUnmodifiableValues().size());

        // fromPrefixedJson puts an unprefixed key such as "a" in the IMPORTED namespace.
        PropertyBag imported = PropertyBag.fromPrefixedJson(new JSONObject("{\"a\":1}"));
        assertEquals(1, imported.getValue(KeyNamespace.IMPORTED, "a"));
    }

    @Test
    public void eventTracker2LoadsAndServesAttributesPerNamespace() throws Exception {
        MapStore store = new MapStore();
        PropertyBag saved = new PropertyBag();
        Map<String, Object> user = new HashMap<>();
        user.put("plan", "gold");
        saved.mergeValues(KeyNamespace.USER_ATTRIBUTES, user);
        Map<String, Object> device = new HashMap<>();
        device.put("model", "x1");
        saved.mergeValues(KeyNamespace.DEVICE_DATA, device);
        // Both of its values' keys are hidden strings (blank), so they share one row.
        store.values.put("", saved.toJson().toString());

        // AttributeStorage reads the saved bag from the store when it is built; no load call is
        // needed before the getters.
        AttributeStorage tracker = new AttributeStorage(store, config(true));
        assertEquals(user, tracker.getUserData());
        assertEquals(device, tracker.getDeviceData());
        assertEquals("gold", tracker.getAttribute(KeyNamespace.USER_ATTRIBUTES, "plan"));
        assertEquals(device, tracker.getAttributeGroup(KeyNamespace.DEVICE_DATA));
        // Two entries pass the filter: the user "plan" and the device "model".
        assertEquals(2, tracker.getAttributesFor(PropertyBag.createEntryFilter()).size());
        assertEquals(saved.getUnmodifiableValues(), tracker.getAllAttributes());

        // Unchanged values report no change; a change is merged.
        assertFalse(tracker.setAttributes(KeyNamespace.USER_ATTRIBUTES, new HashMap<String, Object>(user)));
        Map<String, Object> changed = new HashMap<>();
        changed.put("plan", "silver");
        assertTrue(tracker.setAttributes(KeyNamespace.USER_ATTRIBUTES, changed));
        assertEquals("silver", tracker.getAttribute(KeyNamespace.USER_ATTRIBUTES, "plan"));

        // Its values are saved through its DataStore.
        tracker.stop();
        Thread.sleep(2100);
        awaitScheduler();
        assertEquals("silver", new JSONObject(store.values.get("")).get(KeyNamespace.USER_ATTRIBUTES.getPrefix() + "plan"));
    }

    @Test
    public void configCacheKeepsServerStateInItsIdSets() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The last two flags decide whether this cache keeps state. At first logging is off, so
        // logMessage returns false, and the cache reports usable.
        ConfigCache cache = new ConfigCache(app, config(true), true, true);
        assertFalse(cache.isEnabled());
        assertTrue(cache.isUsable());
        assertFalse(cache.logMessage(ApptimizeOptions.LogLevel.INFO, "t", "m"));
        // The file's name and charset are hidden strings: it can be neither written nor read.
        assertFalse(cache.writeCacheFile("{}"));
        assertNull(cache.readCacheFile());

        // The server flags this build (its label is blank too): logging turns on, the id sets are kept.
        cache.applyServerState(new JSONObject().put("", true));
        assertTrue(cache.isEnabled());
        assertFalse(cache.isUsable());
        for (ApptimizeOptions.LogLevel level : ApptimizeOptions.LogLevel.values()) {
            assertTrue(cache.logMessage(level, "t", "m"));
        }
        // A new cache built the same way reads the same enabled, unusable state, so the server
        // state outlives the instance that applied it.
        ConfigCache next = new ConfigCache(app, config(true), true, true);
        assertTrue(next.isEnabled());
        assertFalse(next.isUsable());

        // Another process keeps no state and always logs.
        ConfigCache other = new ConfigCache(app, config(true), false, false);
        assertTrue(other.isEnabled());
        assertTrue(other.logMessage(ApptimizeOptions.LogLevel.DEBUG, "t", "m"));
    }
}
