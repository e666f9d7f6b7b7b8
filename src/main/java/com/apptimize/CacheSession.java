/*
 * A read session on the cache: keyed values, saved state, queued events and their count, with
 * commit and close to end it.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface CacheSession {
    String get(String key);

    JSONObject readState();

    int getQueuedCount();

    List<JSONObject> readEvents();

    void commit();

    void close();
}
