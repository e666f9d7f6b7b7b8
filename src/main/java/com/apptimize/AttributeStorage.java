/*
 * Holds the app's attributes in a PropertyBag keyed by KeyNamespace and backs them with a
 * DataStore that loads when the object is built and flushes on stop(). Every change to the bag
 * goes through setAttributes or markChanged, which report it to an EventTracker along with
 * elapsed(). Despite its name, elapsed() is a checksum of all current values, so each report
 * carries a stamp of the state it leaves behind. The Stopwatch methods map onto the store's life
 * cycle: start loads, stop flushes, and reset hands the current checksum back to the tracker.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class AttributeStorage implements Stopwatch {
    /**
     * Filled once by the static initializer; entries are used only by index, as tracker handler
     * names, event names and a log message.
     */
    private static final String[] stringTable;
    static final String logTag = AttributeStorage.class.getSimpleName();
    PropertyBag attributes = new PropertyBag();
    private DataStore dataStore;
    private EventTracker reporter;
    private AppConfig settings;

    static {
        String[] encoded = {"", "", "", "", ""};
        stringTable = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            stringTable[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR obfuscation applied to the string table.
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys picked by its position modulo 5, so index
        // 7 uses the third key; applying the same pass twice restores the input, and the result is
        // interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The DataStore is created with this object as its owner before the listeners are registered,
     * and start() runs only at the end, so the first load happens once the listeners and the
     * reporter both exist.
     */
    public AttributeStorage(CacheHandle cache, AppConfig config) {
        this.dataStore = new DataStore(this, cache, config);
        this.settings = config;
        dataStore.register(DataStore.jsonObjectStore, new SettingsChangeListener(this));
        dataStore.register(DataStore.jsonObjectStore, new StoreChangeListener(this));
        // Handlers are found by reflection on their parameter types; if either lookup fails, the
        // error is logged and a tracker with no handlers is built, so reporter is set in both
        // cases.
        try {
            reporter = new EventTrackerBuilder(this)
                    .addHandler(stringTable[0],
                            AttributeStorage.class.getDeclaredMethod("", new Class[]{KeyNamespace.class, Map.class}))
                    .addHandler(stringTable[2],
                            AttributeStorage.class.getDeclaredMethod("", new Class[]{KeyNamespace.class}))
                    .build(config.getTaskFactory());
        } catch (NoSuchMethodException e) {
            Logger.logImportantError(logTag, stringTable[1], e);
            reporter = new EventTrackerBuilder(this).build(config.getTaskFactory());
        }
        start();
    }

    @Override
    public synchronized void start() {
        dataStore.load();
    }

    @Override
    public void stop() {
        // Unlike start and reset, this is not synchronized; the thread check runs before the
        // flush.
        settings.getTaskFactory().checkThread();
        dataStore.flush();
    }

    @Override
    public synchronized void reset() {
        settings.getTaskFactory().checkThread();
        reporter.reset(elapsed());
    }

    @Override
    public long elapsed() {
        return CryptoUtils.checksumOfMap(attributes.getUnmodifiableValues());
    }

    protected synchronized boolean setAttributes(KeyNamespace key, Map<String, Object> values) {
        // The caller's map is copied first, so the reported map stays as it was merged even if the
        // caller later changes its own.
        HashMap<String, Object> copy =
                new HashMap<>(values);
        boolean updated = attributes.mergeValues(key, copy);
        // A report is sent only when the merge changed something; the checksum is computed after
        // the merge.
        if (updated) {
            reporter.report(stringTable[4], elapsed(), key, copy);
        }
        return updated;
    }

    protected synchronized void markChanged(KeyNamespace namespace) {
        // The report is sent even when no entry matched the namespace.
        attributes.removeMatching(namespace);
        reporter.report(stringTable[3], elapsed(), namespace);
    }

    /**
     * Readers take the same lock as the mutators, so a read never sees a merge or removal half
     * done.
     */
    protected synchronized Map<String, Object> getUserData() {
        return attributes.getUnqualifiedValues(KeyNamespace.USER_ATTRIBUTES);
    }

    protected synchronized Map<String, Object> getDeviceData() {
        return attributes.getUnqualifiedValues(KeyNamespace.DEVICE_DATA);
    }

    protected synchronized Map<String, Object> getAllAttributes() {
        return attributes.getUnmodifiableValues();
    }

    protected synchronized Map<String, Object> getAttributesFor(EntryFilter filter) {
        return attributes.getFilteredValues(filter);
    }

    protected synchronized Map<String, Object> getAttributeGroup(KeyNamespace namespace) {
        return attributes.getUnqualifiedValues(namespace);
    }

    protected synchronized Object getAttribute(KeyNamespace namespace, String key) {
        return attributes.getValue(namespace, key);
    }

}
