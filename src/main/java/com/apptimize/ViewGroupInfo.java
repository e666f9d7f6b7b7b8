package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/** What a container tells of itself: its number of children and whether it clips them. */
class ViewGroupInfo {
    private static final String[] keys = {"", ""};

    /**
     * Values are read at each call, so the object shows the group as it is at that moment. A
     * JSONException from put goes to the caller.
     */
    static JSONObject describe(ViewGroup group) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(keys[0], group.getChildCount());
        json.put(keys[1], group.getClipChildren());
        return json;
    }
}
