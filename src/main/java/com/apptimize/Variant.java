/*
 * An immutable variant holding an ordered list of config payloads. fromJson parses each element of
 * an optional array through ConfigPayload.fromJson, and toJson writes them back in the same order.
 * As a ConfigNode, it lets a TypeVisitor visit it and offers its payloads as its children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A variant of an ExperimentConfig: the config blocks it applies. */
class Variant implements ConfigNode {
    private static final String[] keys = {"", ""};
    private final List<ConfigPayload> payloads;

    private Variant(List<ConfigPayload> payloads) {
        this.payloads = Collections.unmodifiableList(payloads);
    }

    static Variant fromJson(JSONObject json, AppConfig appConfig) throws JSONException {
        List<ConfigPayload> payloads = new ArrayList<ConfigPayload>();
        // A missing or non-array entry gives a variant with no payloads instead of failing.
        JSONArray array = json.optJSONArray(keys[0]);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // A malformed element makes getJSONObject or the payload parser throw
                // JSONException, which abandons the whole variant.
                payloads.add(ConfigPayload.fromJson(array.getJSONObject(i), appConfig));
            }
        }
        return new Variant(payloads);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (ConfigPayload payload : payloads) {
            array.put(payload.toJson());
        }
        json.put(keys[1], array);
        return json;
    }

    @Override
    public boolean accept(TypeVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        // A fresh copy on each call, so adding to or removing from it doesn't change the variant.
        return new ArrayList<ConfigNode>(payloads);
    }
}
