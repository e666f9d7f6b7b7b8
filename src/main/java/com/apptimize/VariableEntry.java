package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A dynamic variable as the dashboard is told of it: its name, type and default value. */
class VariableEntry extends JSONObject {
    private static final String[] keys = {"", "", ""};
    final ConnectionManager connectionManager;

    VariableEntry(ConnectionManager connectionManager, ApptimizeVar var, String type, Object defaultValue) throws JSONException {
        this.connectionManager = connectionManager;
        put(keys[0], var.getName());
        put(keys[1], type);
        // A null default removes the key rather than storing null.
        put(keys[2], defaultValue);
    }
}
