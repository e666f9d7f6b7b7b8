package com.apptimize;

import android.content.SharedPreferences;

/** Stores AppInfo's setting. */
class SettingWriter implements PreferenceStore.Change {
    final String val$settings;

    SettingWriter(String settings) {
        this.val$settings = settings;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.putString(AppInfo.strings[40], val$settings);
    }
}
