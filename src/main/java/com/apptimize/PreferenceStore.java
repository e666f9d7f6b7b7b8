/*
 * Reads and writes typed values in one private SharedPreferences file named after this class,
 * opened through the application context. Every read, write and edit is synchronized on the one
 * shared instance, and each write commits synchronously before returning. Reads go through getAll,
 * so a value of another type under the key gives the default rather than a ClassCastException.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/** The library's shared preferences; a value of another type under the key reads as the default. */
class PreferenceStore {
    /** A change made to the preferences under the store's lock. */
    interface Change {
        void apply(SharedPreferences preferences, SharedPreferences.Editor editor);
    }

    /**
     * Held eagerly, so every caller shares one instance and therefore one lock.
     */
    private static final PreferenceStore instance = new PreferenceStore();

    static PreferenceStore getInstance() {
        return instance;
    }

    /**
     * Uses the application context, so the same file is opened whichever Activity or Service is
     * passed in.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PreferenceStore.class.getName(), Context.MODE_PRIVATE);
    }

    synchronized String getString(Context context, String key, String defaultValue) {
        Object value = preferences(context).getAll().get(key);
        // For example, a Boolean stored under the key makes getString return the default.
        return value instanceof String ? (String) value : defaultValue;
    }

    synchronized void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).commit();
    }

    synchronized boolean getBoolean(Context context, String key, boolean defaultValue) {
        Object value = preferences(context).getAll().get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    synchronized void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).commit();
    }

    synchronized Date getDate(Context context, String key, Date defaultValue) {
        Object value = preferences(context).getAll().get(key);
        // Dates are kept as epoch milliseconds, so any Long under the key reads back as a Date.
        return value instanceof Long ? new Date((Long) value) : defaultValue;
    }

    synchronized void putDate(Context context, String key, Date value) {
        // A null date throws here, before anything is written.
        preferences(context).edit().putLong(key, value.getTime()).commit();
    }

    /**
     * Lets a caller read current values and stage several writes that go out in one commit, with
     * no other read or write of this store running in between.
     */
    synchronized void edit(Context context, Change change) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        change.apply(preferences, editor);
        // Reached only if the change returns normally; if it throws, the staged edits are never
        // committed.
        editor.commit();
    }

    synchronized void wipe(Context context) {
        // Removes every key in this file.
        preferences(context).edit().clear().commit();
    }
}
