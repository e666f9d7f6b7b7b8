/*
 * Loads prefixed attribute JSON into AttributeStorage, replacing the stored attributes; a null
 * value leaves them as they were. It always reports itself cleared and offers no value of its own.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class SettingsChangeListener implements ValueCallback<JSONObject> {
    final AttributeStorage storage;

    SettingsChangeListener(AttributeStorage storage) {
        this.storage = storage;
    }

    @Override
    public String getKey() {
        return "";
    }

    @Override
    public void onLoaded(JSONObject value) throws JSONException {
        if (value != null) {
            storage.attributes = PropertyBag.fromPrefixedJson(value);
        }
    }

    @Override
    public boolean isCleared() {
        return true;
    }

    @Override
    public Object getValue() {
        return null;
    }
}
