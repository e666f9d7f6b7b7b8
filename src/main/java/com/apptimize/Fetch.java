/*
 * Keeps one startup record in memory, loaded from the cache store on construction and written back
 * as JSON under the class's simple name. When pending is false, each store commits at once. When
 * it is true, the record stays in memory until commit is called, and reset replaces it with the
 * stored copy.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A sync state: the startup record it holds, kept in a cache store so that it outlives the process. */
public class Fetch {
    private static final String KEY = Fetch.class.getSimpleName();
    private final CacheHandle cache;
    private final AppConfig appConfig;
    private final boolean pending;
    private StartupEvent stored;

    Fetch(CacheHandle cache, AppConfig appConfig, boolean pending) {
        this.cache = cache;
        this.appConfig = appConfig;
        this.pending = pending;
        reset();
    }

    synchronized StartupEvent getStored() {
        return stored;
    }

    synchronized void store(StartupEvent event) {
        stored = event;
        if (!pending) {
            commit();
        }
    }

    /** Goes back to the record last committed to the cache store. */
    synchronized void reset() {
        CacheSession session = cache.getStore().openSession();
        String json;
        try {
            json = session.get(KEY);
            session.commit();
        } finally {
            session.close();
        }
        try {
            // Missing JSON yields no record; unparsable JSON is logged and also yields none.
            stored = json == null ? null : StartupEvent.parse(new JSONObject(json), appConfig);
        } catch (JSONException | ConfigFormatException e) {
            Logger.logWarning(KEY, "", e);
            stored = null;
        }
    }

    synchronized void commit() {
        StorageEditor editor = cache.getStore().createAccessor();
        try {
            // A null record removes the key, so a later reset also reads none.
            if (stored == null) {
                editor.remove(KEY);
            } else {
                editor.put(KEY, stored.toJson().toString());
            }
            editor.commit();
        } catch (JSONException e) {
            Logger.logWarning(KEY, "", e);
        } finally {
            editor.close();
        }
    }
}
