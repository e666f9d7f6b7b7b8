package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class AttributeStorage implements Stopwatch {
    private static final String[] stringTable;
    static final String logTag = AttributeStorage.class.getSimpleName();
    PropertyBag eventStore = new PropertyBag();
    private DataStore eventBus;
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

    public AttributeStorage(CacheHandle cache, AppConfig config) {
        this.eventBus = new DataStore(this, cache, config);
        this.settings = config;
        eventBus.register(DataStore.jsonObjectStore, new SettingsChangeListener(this));
        eventBus.register(DataStore.jsonObjectStore, new StoreChangeListener(this));
        try {
            reporter = new TrackerCallback(this)
                    .addHandler(stringTable[0],
                            AttributeStorage.class.getDeclaredMethod("", new Class[]{KeyNamespace.class, Map.class}))
                    .addHandler(stringTable[2],
                            AttributeStorage.class.getDeclaredMethod("", new Class[]{KeyNamespace.class}))
                    .build(config.getTaskFactory());
        } catch (NoSuchMethodException e) {
            Logger.logImportantError(logTag, stringTable[1], e);
            reporter = new TrackerCallback(this).build(config.getTaskFactory());
        }
        start();
    }

    @Override
    public synchronized void start() {
        eventBus.load();
    }

    @Override
    public void stop() {
        settings.getTaskFactory().checkThread();
        eventBus.flush();
    }

    @Override
    public synchronized void reset() {
        settings.getTaskFactory().checkThread();
        reporter.reset(elapsed());
    }

    @Override
    public long elapsed() {
        return CryptoUtils.checksumOfMap(eventStore.getUnmodifiableValues());
    }

    protected synchronized boolean setAttributes(KeyNamespace key, Map<String, Object> values) {
        HashMap<String, Object> event =
                new HashMap<>(values);
        boolean updated = eventStore.mergeValues(key, event);
        if (updated) {
            reporter.report(stringTable[4], elapsed(), key, event);
        }
        return updated;
    }

    protected synchronized void markChanged(KeyNamespace event) {
        eventStore.removeMatching(event);
        reporter.report(stringTable[3], elapsed(), event);
    }

    protected synchronized Map<String, Object> getUserData() {
        return eventStore.getUnqualifiedValues(KeyNamespace.USER_ATTRIBUTES);
    }

    protected synchronized Map<String, Object> getDeviceData() {
        return eventStore.getUnqualifiedValues(KeyNamespace.DEVICE_DATA);
    }

    protected synchronized Map<String, Object> getAllAttributes() {
        return eventStore.getUnmodifiableValues();
    }

    protected synchronized Map<String, Object> getAttributesFor(EntryFilter filter) {
        return eventStore.getFilteredValues(filter);
    }

    protected synchronized Map<String, Object> getAttributeGroup(KeyNamespace namespace) {
        return eventStore.getUnqualifiedValues(namespace);
    }

    protected synchronized Object getAttribute(KeyNamespace namespace, String key) {
        return eventStore.getValue(namespace, key);
    }

}
