/*
 * A preferences change that loads the device id into a shared AtomicReference, generating a random
 * UUID and writing it through the editor the first time.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Reads the stored device id, storing a new one when there is none. */
class ValueLoader implements PreferenceStore.Change {
    final AtomicReference<String> stored;

    ValueLoader(AtomicReference<String> stored) {
        this.stored = stored;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        // The value is read through getAll so that a stored value of another type counts as
        // absent, where getString would throw ClassCastException.
        Object stored = preferences.getAll().get(AppInfo.strings[11]);
        String value = stored instanceof String ? (String) stored : null;
        if (value == null) {
            value = UUID.randomUUID().toString();
            editor.putString(AppInfo.strings[11], value);
        }
        this.stored.set(value);
    }
}
