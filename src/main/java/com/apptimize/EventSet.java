/*
 * Wraps a read-only list of conditions: fromJson builds one condition from each element of a JSON
 * array, and toJson writes them back through Condition as an array.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A list of conditions read from and written to one JSON key. */
class EventSet {
    private static final String[] keys = {"", ""};
    private final List<Condition> conditions;

    private EventSet(List<Condition> conditions) {
        // Callers of getAll get a view that throws on any attempt to change it.
        this.conditions = Collections.unmodifiableList(conditions);
    }

    static EventSet fromJson(JSONObject json, AppConfig appConfig) throws JSONException {
        List<Condition> conditions = new ArrayList<Condition>();
        JSONArray array = json.optJSONArray(keys[0]);
        // A missing or non-array key gives an empty set rather than an error; an element that is
        // not an object throws JSONException.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                conditions.add(Condition.fromJson(array.getJSONObject(i), appConfig));
            }
        }
        return new EventSet(conditions);
    }

    void toJson(JSONObject json) throws JSONException {
        // An empty set writes nothing, so the key is absent rather than holding an empty array.
        if (!conditions.isEmpty()) {
            json.put(keys[1], Condition.toJsonArray(conditions));
        }
    }

    List<Condition> getAll() {
        return conditions;
    }
}
