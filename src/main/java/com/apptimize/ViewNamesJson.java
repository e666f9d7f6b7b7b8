package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/** The names that a tracked view carries: its id and its content description. */
class ViewNamesJson extends JSONObject {
    private static final String[] keys = {"", ""};

    ViewNamesJson(ViewNode node, View view) {
        try {
            put(keys[0], view.getId());
            // putOpt leaves the key out when there is no content description, rather than storing
            // a null.
            putOpt(keys[1], view.getContentDescription() == null ? null : view.getContentDescription().toString());
        } catch (JSONException e) {
            Logger.logWarning(ViewNode.TAG, keys[0], e);
        }
    }
}
