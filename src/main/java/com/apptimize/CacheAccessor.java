/*
 * Opens a writable session on the SqlCacheDatabase and forwards each write to it. When the opened
 * handle is null, every write returns without effect.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

final class CacheAccessor extends ReadyCacheSession implements StorageEditor {
    CacheAccessor(SqlCacheDatabase database) {
        super(database, open(database, true));
    }

    @Override
    public void put(String key, String value) {
        if (db == null) {
            return;
        }
        // put runs the key statement before inserting the pair; remove runs only that statement.
        database.execWithArg(db, key);
        database.insertPair(db, key, value);
    }

    @Override
    public void remove(String key) {
        if (db == null) {
            return;
        }
        database.execWithArg(db, key);
    }

    @Override
    public void putExperiments(List<EventJson> experiments) {
        if (db == null) {
            return;
        }
        database.insertEvents(db, experiments);
    }

    @Override
    public void putRecords(List<JSONObject> records) {
        if (db == null) {
            return;
        }
        // Records are handed to the database's deleteEvents.
        database.deleteEvents(db, records);
    }
}
