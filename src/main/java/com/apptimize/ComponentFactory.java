package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Makes the component that names a tracked Activity, view holder or fragment: its kind, class, parent class and index. */
class ComponentFactory {
    private static final String[] keys = {"", "", "", ""};

    static Component create(String kind, Class<?> type, Class<?> parent) {
        return createIndexed(kind, type, parent, null);
    }

    static Component createIndexed(String kind, Class<?> type, Class<?> parent, Integer index) {
        JSONObject json = new JSONObject();
        try {
            json.put(keys[0], kind);
            json.put(keys[1], type.getName());
            // putOpt leaves out a null value, so a missing parent or index leaves its key out.
            json.putOpt(keys[2], parent == null ? null : parent.getName());
            json.putOpt(keys[3], index);
        } catch (JSONException e) {
            Logger.logError(ViewTracker.TAG, kind, e);
        }
        return new Component(json);
    }
}
