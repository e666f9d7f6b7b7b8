/*
 * Parses an event matcher and its anyOf and allOf condition lists from metadata JSON. conditions()
 * is also used by MetaData for its top-level conditions.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An event matcher of the metadata with the conditions (any of, all of) under which it is active. */
class MatchRule {
    private static final String[] keys = {"anyOf", "allOf", "matcher"};
    private final List<Condition> anyOf;
    private final List<Condition> allOf;
    private final ListItem matcher;

    MatchRule(List<Condition> anyOf, List<Condition> allOf, ListItem matcher) {
        this.anyOf = anyOf;
        this.allOf = allOf;
        this.matcher = matcher;
    }

    static MatchRule fromJson(JSONObject json, AppConfig appConfig) throws JSONException {
        // Only the matcher key is required: getJSONObject throws JSONException when it is missing,
        // while optJSONArray lets either condition array be absent.
        return new MatchRule(conditions(json.optJSONArray(keys[0]), appConfig), conditions(json.optJSONArray(keys[1]), appConfig), ListItem.fromJson(json.getJSONObject(keys[2])));
    }

    static List<Condition> conditions(JSONArray array, AppConfig appConfig) throws JSONException {
        List<Condition> list = new ArrayList<>();
        // A null array ends the loop at once, so the result is an empty list, never null; each
        // element must be a JSON object or getJSONObject throws.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(Condition.fromJson(array.getJSONObject(i), appConfig));
        }
        return list;
    }

    List<Condition> getAnyOf() {
        return anyOf;
    }

    List<Condition> getAllOf() {
        return allOf;
    }

    ListItem getMatcher() {
        return matcher;
    }
}
