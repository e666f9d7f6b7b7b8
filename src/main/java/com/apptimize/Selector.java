/*
 * Base for the parts of a Condition that pull one value from a Request. Subclasses implement
 * resolve. By default, version comparison is off, and a missing value is logged under the
 * condition tag with the selector's name.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Names the value of a Request that a Condition compares. */
abstract class Selector {
    private final String jsonKey;
    final String name;

    Selector(String jsonKey, String name) {
        this.jsonKey = jsonKey;
        this.name = name;
    }

    void addToJson(JSONObject json) throws JSONException {
        json.put(jsonKey, name);
    }

    boolean usesVersionComparison(Request request) {
        return false;
    }

    abstract Object resolve(Request request);

    void onValueMissing() {
        Logger.logDebug(Condition.tag, name);
    }
}
