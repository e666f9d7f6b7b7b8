/*
 * A preference change that puts the given settings string into the editor under one of AppInfo's
 * keys; it does not commit the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

/** Stores AppInfo's setting. */
class SettingWriter implements PreferenceStore.Change {
    final String settings;

    SettingWriter(String settings) {
        this.settings = settings;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.putString(AppInfo.strings[40], settings);
    }
}
