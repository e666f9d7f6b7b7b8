/*
 * Loads attribute JSON into AttributeStorage and reports the stored attributes back as JSON. A
 * null value keeps the current ones, and it never reports itself cleared.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class StoreChangeListener implements ValueCallback<JSONObject> {
    final AttributeStorage storage;

    StoreChangeListener(AttributeStorage storage) {
        this.storage = storage;
    }

    @Override
    public String getKey() {
        return "";
    }

    @Override
    public void onLoaded(JSONObject value) throws JSONException {
        if (value != null) {
            storage.attributes = PropertyBag.fromJson(value);
        }
    }

    @Override
    public boolean isCleared() {
        return false;
    }

    @Override
    public Object getValue() {
        return storage.attributes.toJson();
    }
}
