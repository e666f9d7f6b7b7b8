/*
 * A cache session that reads through the SqlCacheDatabase inside one transaction on a single
 * database handle. Opening the session begins the transaction, commit marks it successful, and
 * close ends it. Changes are kept only when commit came before close, so close must always follow.
 * When the open failed, the handle is null: commit and close do nothing, and the database's
 * queries receive null.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

class ReadyCacheSession implements CacheSession {
    final SqlCacheDatabase database;
    final SQLiteDatabase db;

    ReadyCacheSession(SqlCacheDatabase database) {
        // The one-argument form opens a readable handle.
        this(database, open(database, false));
    }

    // A store that can't be opened is logged and reads as empty, as the store's own queries do.
    static SQLiteDatabase open(SqlCacheDatabase database, boolean writable) {
        try {
            // A writable session goes through the database's own openWritable; otherwise the
            // standard readable helper is used.
            return writable ? database.openWritable() : database.getReadableDatabase();
        } catch (RuntimeException e) {
            Logger.logImportantError(SqlCacheDatabase.logTag, "", e);
            return null;
        }
    }

    ReadyCacheSession(SqlCacheDatabase database, SQLiteDatabase db) {
        this.database = database;
        this.db = db;
        // The transaction starts with the session, so every query below runs inside it.
        if (db != null) {
            db.beginTransaction();
        }
    }

    @Override
    public String get(String key) {
        // Each query gets the handle as it is, including null.
        return database.queryValue(db, key);
    }

    @Override
    public JSONObject readState() {
        return database.readLatestEvent(db);
    }

    @Override
    public int getQueuedCount() {
        return database.countEvents(db);
    }

    @Override
    public List<JSONObject> readEvents() {
        return database.readEvents(db);
    }

    @Override
    public void commit() {
        if (db != null) {
            // Only marks the transaction successful; the changes are kept when close ends the
            // transaction.
            db.setTransactionSuccessful();
        }
    }

    @Override
    public void close() {
        if (db != null) {
            // Per SQLiteDatabase, ending a transaction that was never marked successful rolls it
            // back.
            db.endTransaction();
        }
    }
}
