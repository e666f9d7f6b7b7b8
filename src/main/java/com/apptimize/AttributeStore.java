package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

/** The feature-flag attributes that the targeting context is given. */
interface AttributeStore {
    void update(JSONObject attributeConfig, Request request);

    Map<String, Boolean> getAttributes();
}
