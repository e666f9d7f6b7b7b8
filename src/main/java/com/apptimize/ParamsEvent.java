/*
 * An event that writes its name on top of the base event fields, and its parameter map as JSON
 * when one is present.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A named event with its properties. */
class ParamsEvent extends BaseEvent {
    private final String name;
    private final Map<String, Object> params;

    ParamsEvent(ParamsEventBuilder<?> builder) {
        super(builder);
        this.name = builder.name;
        this.params = builder.params;
    }

    @Override
    JSONObject writeJson(JSONObject json) throws JSONException {
        super.writeJson(json).put("name", name);
        if (params != null) {
            // The params key is left out entirely when the builder set no params.
            json.put("params", JsonConverter.toJsonObject(params));
        }
        return json;
    }
}
