package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A cached test: the key it is stored under and the test itself. */
class TestDefinition {
    private static final String[] keys = {"key", "test"};
    final String key;
    final ApptimizeTest target;

    private TestDefinition(String key, ApptimizeTest target) {
        this.key = key;
        this.target = target;
    }

    static TestDefinition parse(JSONObject json) throws JSONException {
        // Both entries are required: a missing key or test throws JSONException.
        return new TestDefinition(json.getString(keys[0]), ApptimizeTest.fromJson(json.getJSONObject(keys[1]), null));
    }
}
