package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

class ReadyCacheSession implements CacheSession {
    final SqlCacheDatabase this$0;
    final SQLiteDatabase db;

    ReadyCacheSession(SqlCacheDatabase database) {
        this(database, database.getReadableDatabase());
    }

    ReadyCacheSession(SqlCacheDatabase database, SQLiteDatabase db) {
        this$0 = database;
        this.db = db;
        db.beginTransaction();
    }

    @Override
    public String get(String key) {
        return SqlCacheDatabase.callQueryValue(this$0, db, key);
    }

    @Override
    public JSONObject readState() {
        return this$0.readLatestEvent(db);
    }

    @Override
    public int getQueuedCount() {
        return this$0.countEvents(db);
    }

    @Override
    public List<JSONObject> readEvents() {
        return SqlCacheDatabase.callReadEvents(this$0, db);
    }

    @Override
    public void commit() {
        db.setTransactionSuccessful();
    }

    @Override
    public void close() {
        db.endTransaction();
    }
}
