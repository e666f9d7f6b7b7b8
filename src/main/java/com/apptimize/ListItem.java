/*
 * Converts test contexts to and from JSON objects that hold an array of key/name pair objects and
 * an array of change components, under the keys in jsonKeys. Reading is lenient: a missing pairs
 * or changes array gives an empty list, and a missing key or name becomes an empty string, but an
 * array element that is not an object throws. getChanges flattens the changes of many items into
 * one list, in item order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The config context of a test: its key/name pairs and the changes it applies. */
class ListItem {
    private static final String[] jsonKeys = {"", "", "", ""};
    static boolean flag;
    final List<KeyNamePair> keys;
    final List<Component> changes;

    ListItem(List<KeyNamePair> keys, List<Component> changes) {
        this.keys = keys;
        this.changes = changes;
    }

    JSONObject toJson() throws JSONException {
        JSONArray pairs = new JSONArray();
        for (KeyNamePair pair : keys) {
            // Each pair becomes its own object with a key field and a name field.
            pairs.put(new JSONObject().put(jsonKeys[1], pair.key).put(jsonKeys[2], pair.name));
        }
        return new JSONObject().put(jsonKeys[0], pairs).put(jsonKeys[3], Component.toJsonArray(changes));
    }

    static JSONArray toJson(List<ListItem> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (ListItem item : items) {
            array.put(item.toJson());
        }
        return array;
    }

    static List<ListItem> fromJson(JSONArray array) throws JSONException {
        List<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < array.length(); i++) {
            items.add(fromJson(array.getJSONObject(i)));
        }
        return items;
    }

    static ListItem fromJson(JSONObject json) throws JSONException {
        List<KeyNamePair> pairs = new ArrayList<KeyNamePair>();
        JSONArray pairsJson = json.optJSONArray(jsonKeys[0]);
        // The null check in the loop condition skips the loop when there is no pairs array.
        for (int j = 0; pairsJson != null && j < pairsJson.length(); j++) {
            JSONObject pair = pairsJson.getJSONObject(j);
            pairs.add(new KeyNamePair(pair.optString(jsonKeys[1]), pair.optString(jsonKeys[2])));
        }
        JSONArray changes = json.optJSONArray(jsonKeys[3]);
        return new ListItem(pairs, changes == null ? new ArrayList<Component>() : Component.fromJsonArray(changes));
    }

    static List<Change> getChanges(List<ListItem> items) {
        List<Change> changes = new ArrayList<Change>();
        for (ListItem item : items) {
            changes.addAll(item.changes);
        }
        return changes;
    }
}
