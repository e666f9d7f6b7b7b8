package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Matches the app's events that a rule of the metadata tracks; kept as its JSON. */
class EventMatcher {
    private final JSONObject json;

    EventMatcher(JSONObject json) {
        this.json = json;
    }

    static List<EventMatcher> fromJson(JSONArray array) throws JSONException {
        List<EventMatcher> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new EventMatcher(array.getJSONObject(i)));
        }
        return list;
    }

    static JSONArray toJson(List<EventMatcher> matchers) {
        JSONArray array = new JSONArray();
        for (EventMatcher matcher : matchers) {
            array.put(matcher.json);
        }
        return array;
    }
}
