/*
 * A LinkedHashMap kept in access order (the true argument), whose removeEldestEntry drops the
 * least recently used entry whenever a put leaves more than capacity entries.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> extends LinkedHashMap<K, V> {
    private final int capacity;

    public LruCache(int capacity) {
        super(capacity, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > capacity;
    }
}
