package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class SettingsChangeListener implements ValueCallback<JSONObject> {
    final AttributeStorage tracker;

    SettingsChangeListener(AttributeStorage tracker) {
        this.tracker = tracker;
    }

    @Override
    public String getKey() {
        return "";
    }

    @Override
    public void onLoaded(JSONObject value) throws JSONException {
        if (value != null) {
            tracker.eventStore = PropertyBag.fromPrefixedJson(value);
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
