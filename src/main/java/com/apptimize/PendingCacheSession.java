/*
 * Cache session used while the database is being created. Reads report nothing stored (null, zero
 * or a new empty list), and commit and close do nothing.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// The database is still being created: nothing is stored yet.
final class PendingCacheSession implements CacheSession {
    final SqlCacheDatabase database;

    PendingCacheSession(SqlCacheDatabase database) {
        this.database = database;
    }

    @Override
    public String get(String key) {
        return null;
    }

    @Override
    public JSONObject readState() {
        return null;
    }

    @Override
    public int getQueuedCount() {
        return 0;
    }

    @Override
    public List<JSONObject> readEvents() {
        // A new list on each call, so callers may add to it.
        return new ArrayList<>();
    }

    @Override
    public void commit() {
    }

    @Override
    public void close() {
    }
}
