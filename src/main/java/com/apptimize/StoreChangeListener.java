package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class StoreChangeListener implements ValueCallback<JSONObject> {
    final AttributeStorage tracker;

    StoreChangeListener(AttributeStorage tracker) {
        this.tracker = tracker;
    }

    @Override
    public String getKey() {
        return "";
    }

    @Override
    public void onLoaded(JSONObject value) throws JSONException {
        if (value != null) {
            tracker.eventStore = PropertyBag.fromJson(value);
        }
    }

    @Override
    public boolean isCleared() {
        return false;
    }

    @Override
    public Object getValue() {
        return tracker.eventStore.toJson();
    }
}
