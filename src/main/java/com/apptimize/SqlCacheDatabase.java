/*
 * Stores cached events as JSON rows and key/value pairs in an SQLite database, with one database
 * per StoreType and one shared handle per type in a static registry. All SQL text, table and
 * column names and log messages come by index from the strings table built at class load.
 * openSession decides whether the database counts as created; if not, it submits one
 * CreateDatabaseTask to the executor and returns a PendingCacheSession, otherwise a
 * ReadyCacheSession. openWritable runs onCreate on its first call per instance and then marks the
 * instance ready, and from then on isCreated reports true.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class SqlCacheDatabase extends SQLiteOpenHelper implements CacheStore {
    /**
     * Filled once in the static block and read only by index; each entry keeps the position of its
     * masked source entry.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Each character is XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * The simple class name, used as the tag for every log call in this class.
     */
    final static String logTag = SqlCacheDatabase.class.getSimpleName();

    private final String databaseName;
    private Context context;
    private final ThreadPoolExecutor executor;
    /**
     * Becomes true only in openWritable, after onCreate has run on this instance.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Switches from false to true at most once, so at most one creation task is submitted per
     * instance.
     */
    private AtomicBoolean creationScheduled = new AtomicBoolean(false);

    /**
     * Holds one handle per StoreType and is guarded by the synchronized getInstance.
     */
    private static Map<StoreType, CacheHandle> instances = new HashMap<StoreType, CacheHandle>();

    /**
     * The context and executor from the first call for a given type are kept, and later calls for
     * that type return the same handle whatever they pass.
     */
    public static synchronized CacheHandle getInstance(Context context, StoreType storeType, ThreadPoolExecutor executor)
    {
        if (!instances.containsKey(storeType)) {
            instances.put(storeType, new DefaultCacheHandle(context, storeType, executor));
        }

        return instances.get(storeType);
    }

    public SqlCacheDatabase(Context context, StoreType storeType, ThreadPoolExecutor executor) {
        // Version 6 is passed to SQLiteOpenHelper, so opening a database with a lower stored
        // version runs onUpgrade.
        super(context, databaseName(storeType), null, 6);
        databaseName = databaseName(storeType);
        this.context = context;
        this.executor = executor;
    }

    private static String databaseName(StoreType storeType) {
        // ALTERNATE gets entry 1, and any other value, null included, gets entry 0.
        if (storeType == StoreType.ALTERNATE) {
            return strings[1];
        }

        return strings[0];
    }

    @Override
    public void reset() {
        // Runs two statements on the writable database and then onCreate, so the schema is rebuilt
        // in the same call.
        SQLiteDatabase writableDB = this.getWritableDatabase();
        Logger.logWarning(logTag, strings[3] + databaseName);
        writableDB.execSQL(strings[5]);
        writableDB.execSQL(strings[4]);
        onCreate(writableDB);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(strings[23]);
        database.execSQL(strings[24]);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // These five statements run for every upgrade; from version 4 to 6, six statements run,
        // and from 5 to 6, five, before onCreate rebuilds the schema.
        database.execSQL(strings[37]);
        database.execSQL(strings[35]);
        database.execSQL(strings[38]);
        database.execSQL(strings[34]);
        database.execSQL(strings[36]);

        if (oldVersion < 5) {
            database.execSQL(strings[33]);
        }

        onCreate(database);
    }

    /**
     * The row gets the event id and its serialized JSON; SQLiteDatabase.insert returns -1 on
     * failure, which is logged and not thrown.
     */
    private void insertEvent(SQLiteDatabase db, EventJson event) throws JSONException {
        if (event == null) {
            throw new NullPointerException();
        }

        ContentValues values = new ContentValues();
        values.put(strings[28], event.id );
        values.put(strings[30], event.toJson().toString());
        long eventID = db.insert(strings[31], null, values);
        if (eventID == -1) {
            Logger.logImportantError(logTag, strings[29]);
        }
    }

    /**
     * A null or empty list only logs a warning. A JSONException skips just that event, but a null
     * element throws out of the loop and keeps the rows already inserted.
     */
    void insertEvents(SQLiteDatabase db, List<EventJson> events) {
        if (events == null) {
            Logger.logWarning(logTag, strings[11]);
            return;
        }
        if (events.isEmpty()) {
            Logger.logWarning(logTag, strings[12]);
            return;
        }
        for (EventJson currentEvent : events) {
            try {
                insertEvent(db, currentEvent);
            } catch (JSONException ex) {
                Logger.logImportantError(logTag,
                        strings[10], ex);
            }
        }
    }

    /**
     * Each row's first column is parsed as JSON, and rows that fail to parse are logged and
     * skipped. If the query itself fails, the events gathered so far are returned, so the result
     * is never null.
     */
    List<JSONObject> readEvents(SQLiteDatabase db) {
        List<JSONObject> eventList = new ArrayList<JSONObject>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(strings[26], new String[] {});
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                try {
                    JSONObject event = new JSONObject(cursor.getString(0));
                    eventList.add(event);
                } catch (JSONException err) {
                    Logger.logImportantError(logTag, strings[27], err);
                }
            }
        } catch (Exception ex) {
            Logger.logImportantError(logTag, strings[25], ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return eventList;
    }

    /**
     * Takes the first column of the first row; 0 is returned when there is no row or the query
     * fails.
     */
    final int countEvents(SQLiteDatabase db) {
        int count = 0;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(strings[39], new String[] {});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                count = cursor.getInt(0);
            }
        } catch (Exception ex) {
            Logger.logImportantError(logTag, strings[40], ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Column 0 is compared with the id inside the JSON in column 1. A mismatch is only logged, and
     * the parsed event is still returned; the result is null when there are no rows or on any
     * failure.
     */
    final JSONObject readLatestEvent(SQLiteDatabase db) {
        JSONObject event = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(strings[8],
                    new String[]{});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                JSONObject parsed = new JSONObject(cursor.getString(1));
                if (EventJson.idOf(parsed) != cursor.getLong(0)) {
                    Logger.logImportantError(logTag, strings[7]);
                }
                event = parsed;
            }
        } catch (JSONException err) {
            Logger.logImportantError(logTag, strings[9], err);
        } catch (Exception ex) {
            Logger.logImportantError(logTag, strings[6], ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return event;
    }

    /**
     * The ids are joined with the separator from entry 17, so ids 4 and 7 become "4", separator,
     * "7". An event whose id can't be read is left out of the clause but still counted in
     * eventList.size(), so the count check afterwards logs the difference.
     */
    void deleteEvents(SQLiteDatabase db, List<JSONObject> eventList) {
        StringBuilder inClause = new StringBuilder();
        for (int i = 0; i != eventList.size(); ++i) {
            try {
                JSONObject event = eventList.get(i);
                long eventNumber = EventJson.idOf(event);
                if (inClause.length() != 0) {
                    inClause.append(strings[17]);
                }
                inClause.append(eventNumber);
            } catch (JSONException ex) {
                Logger.logImportantError(logTag, strings[20], ex);
            }
        }
        String whereClause = strings[22] + inClause.toString() + "";
        // The ids are written straight into the where clause, and the argument array is empty.
        int deletedCount = db.delete(strings[21], whereClause, new String[]{});
        if (deletedCount != eventList.size()) {
            Logger.logInfo(logTag, strings[19] + eventList.size() + strings[18] + deletedCount);
        }
    }

    /**
     * Both arguments must be non-null; a failed insert is logged, not thrown.
     */
    void insertPair(SQLiteDatabase database, String key, String value) {
        if (key == null) {
            throw new NullPointerException();
        }
        if (value == null) {
            throw new NullPointerException();
        }
        ContentValues values = new ContentValues();
        values.put("", key);
        values.put("", value);
        long kvPairID = database.insert(strings[15], null, values);
        if (kvPairID == -1) {
            Logger.logImportantError(logTag, strings[16]);
        }
    }

    void execWithArg(SQLiteDatabase database, String arg) {
        if (arg == null) {
            throw new NullPointerException();
        }
        // The argument is bound as a parameter instead of being joined into the SQL text.
        database.execSQL(strings[32], new Object[]{arg});
    }

    /**
     * The key is bound as the query's only argument. The first column of the first row is
     * returned, or null when no row matches or the query fails.
     */
    String queryValue(SQLiteDatabase db, String key) {
        String rv = null;
        Cursor cursor = null;

        try {
            String query = strings[13];

            cursor = db.rawQuery(query, new String[]{key});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                rv = cursor.getString(0);
            }
        } catch (Exception ex) {
            Logger.logImportantError(logTag, strings[14] + key, ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rv;
    }

    /**
     * Once a creation task is scheduled, this returns false until ready is set, even if the
     * database file already exists on disk. It shares its monitor with openSession.
     */
    private synchronized boolean isCreated() {
        if (ready.get()) {
            return true;
        }
        if (creationScheduled.get()) {
            return false;
        }
        return context.getDatabasePath(databaseName).exists();
    }

    private void scheduleCreate() {
        if (ready.get()) {
            return;
        }
        // compareAndSet lets only one caller get past this point, even without the lock.
        if (!creationScheduled.compareAndSet(false, true)) {
            return;
        }
        Logger.logLocalInfo(logTag, strings[2] + databaseName);
        this.executor.submit(new CreateDatabaseTask(this));
    }

    /**
     * The first call runs onCreate even if the database already existed, so the statements in
     * onCreate must tolerate existing tables.
     */
    final SQLiteDatabase openWritable() {
        SQLiteDatabase db = this.getWritableDatabase();
        if (!ready.get()) {
            onCreate(db);
            ready.set(true);
        }
        return db;
    }

    @Override
    public synchronized CacheSession openSession() {
        if (!isCreated()) {
            scheduleCreate();
            return new PendingCacheSession(this);
        }
        return new ReadyCacheSession(this);
    }

    @Override
    public StorageEditor createAccessor() {
        // Returns a new accessor on every call.
        return new CacheAccessor(this);
    }
}
