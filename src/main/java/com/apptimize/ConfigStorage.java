/*
 * Holds two three-way flags, enabled and sync enabled, as nullable Booleans over a ConfigDefaults
 * fallback, and stores them together as one JSON string in the PreferenceStore under the class
 * name. attach must come first: until a context is set, restore reports false and save and wipe
 * touch no storage. Each setter saves at once, restore reads the stored JSON back, and every
 * access is synchronized on the instance.
 */
package com.apptimize;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** The library's current settings; a setting never set reads as its default. */
class ConfigStorage {
    private static final String KEY = ConfigStorage.class.getName();
    private static final String ENABLED = "enabled";
    private static final String SYNC_ENABLED = "syncEnabled";
    private ConfigDefaults defaults = new ConfigDefaults();
    private Boolean enabled;
    private Boolean syncEnabled;
    private Context context;
    private int fileId;

    synchronized void attach(Context context) {
        // Only the application context is kept, so this long-lived storage does not hold on to the
        // Activity or other short-lived context it was given.
        this.context = context.getApplicationContext();
    }

    /** Reads the stored settings; false when none are stored. */
    synchronized boolean restore() {
        String saved = context == null ? null : PreferenceStore.getInstance().getString(context, KEY, null);
        if (saved == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(saved);
            // A key absent from the stored JSON leaves its field null, so the getter falls back to
            // the defaults rather than reading false.
            enabled = json.has(ENABLED) ? json.getBoolean(ENABLED) : null;
            syncEnabled = json.has(SYNC_ENABLED) ? json.getBoolean(SYNC_ENABLED) : null;
            return true;
        } catch (JSONException e) {
            Logger.logError(KEY, saved, e);
            return false;
        }
    }

    private void save() {
        if (context == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            // putOpt skips null values, so a flag that was never set stays out of the stored JSON
            // and reads back as null after restore.
            json.putOpt(ENABLED, enabled);
            json.putOpt(SYNC_ENABLED, syncEnabled);
            PreferenceStore.getInstance().putString(context, KEY, json.toString());
        } catch (JSONException e) {
            Logger.logError(KEY, String.valueOf(enabled), e);
        }
    }

    /** Forgets the settings, here and on disk. */
    synchronized void wipe() {
        enabled = null;
        syncEnabled = null;
        if (context != null) {
            PreferenceStore.getInstance().putString(context, KEY, null);
        }
    }

    // the number of the trace file that EventLog opens next
    synchronized int getFileId() {
        // Post-increment: the first call returns 0, the next 1, and so on for this instance.
        return fileId++;
    }

    synchronized void setDefaults(ConfigDefaults defaults) {
        this.defaults = defaults;
    }

    synchronized boolean isEnabled() {
        return enabled != null ? enabled : defaults.enabled;
    }

    synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        save();
    }

    synchronized boolean isSyncEnabled() {
        return syncEnabled != null ? syncEnabled : defaults.syncEnabled;
    }

    synchronized void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
        save();
    }
}
