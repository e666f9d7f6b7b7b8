package com.apptimize;

import org.json.JSONObject;

/** A state of a test that has a name (a variable, a feature flag...). */
class NamedState extends DebugFlags {
    private final String name;

    NamedState(JSONObject json, String name) {
        super(json);
        this.name = name;
    }

    String getName() {
        return name;
    }
}
