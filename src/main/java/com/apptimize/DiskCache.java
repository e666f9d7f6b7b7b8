package com.apptimize;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/** Index of the image URIs in the cache, with the bytes handed in until their image is delivered. */
class DiskCache {
    private final Map<URI, byte[]> entries = new HashMap<URI, byte[]>();

    synchronized boolean contains(URI uri) {
        return entries.containsKey(uri);
    }

    /**
     * Adds the URI with no bytes; bytes already held are kept.
     */
    synchronized void update(URI uri) {
        if (!entries.containsKey(uri)) {
            entries.put(uri, null);
        }
    }

    synchronized void touch(URI uri) {
        update(uri);
    }

    synchronized void store(URI uri, byte[] bytes) {
        entries.put(uri, bytes);
    }

    /**
     * Drops the bytes but keeps the URI listed; an unknown URI is not added.
     */
    synchronized void release(URI uri) {
        if (entries.containsKey(uri)) {
            entries.put(uri, null);
        }
    }

    /**
     * Frees all bytes; every URI stays in the index.
     */
    synchronized void flush() {
        for (Map.Entry<URI, byte[]> entry : entries.entrySet()) {
            entry.setValue(null);
        }
    }
}
