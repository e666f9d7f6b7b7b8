/*
 * A component holds the JSON of one change in a config block. The static methods convert between
 * JSON arrays and component lists, and equality compares the JSON text.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One component of a config block: a change, kept as its JSON. */
class Component extends Change {
    private final JSONObject json;

    Component(JSONObject json) {
        this.json = json;
    }

    static List<Component> fromJsonArray(JSONArray array) throws JSONException {
        List<Component> components = new ArrayList<Component>();
        // getJSONObject throws JSONException for a non-object element, and that aborts the whole
        // list.
        for (int i = 0; i < array.length(); i++) {
            components.add(new Component(array.getJSONObject(i)));
        }
        return components;
    }

    static JSONArray toJsonArray(List<Component> components) {
        JSONArray array = new JSONArray();
        for (Component component : components) {
            // The stored JSONObject instances are put as they are, so the array and the components
            // share them.
            array.put(component.json);
        }
        return array;
    }

    @Override
    public boolean equals(Object other) {
        // Compares only the JSON text, not the test id inherited from Change, so identical changes
        // from two tests are equal.
        return other instanceof Component && json.toString().equals(((Component) other).json.toString());
    }

    @Override
    public int hashCode() {
        // Hashes the same text that equals compares, so equal components share a hash code.
        return json.toString().hashCode();
    }
}
