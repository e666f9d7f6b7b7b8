package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class StoreChangeListener implements ValueCallback<JSONObject> {
    final EventTracker2 this$0;

    StoreChangeListener(EventTracker2 tracker) {
        this$0 = tracker;
    }

    @Override
    public String getKey() {
        return "";
    }

    @Override
    public void onLoaded(JSONObject value) throws JSONException {
        if (value != null) {
            this$0.eventStore = PropertyBag.fromJson(value);
        }
    }

    @Override
    public boolean isCleared() {
        return false;
    }

    @Override
    public Object getValue() {
        return this$0.eventStore.toJson();
    }
}
