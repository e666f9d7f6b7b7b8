package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class SettingsChangeListener implements ValueCallback<JSONObject> {
    final EventTracker2 this$0;

    SettingsChangeListener(EventTracker2 tracker) {
        this$0 = tracker;
    }

    @Override
    public String getKey() {
        return "";
    }

    @Override
    public void onLoaded(JSONObject value) throws JSONException {
        if (value != null) {
            this$0.eventStore = PropertyBag.fromPrefixedJson(value);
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
