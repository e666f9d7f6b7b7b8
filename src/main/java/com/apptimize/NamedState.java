package com.apptimize;

import org.json.JSONObject;

/** A state of a test that has a name (a variable, a feature flag...). */
class NamedState extends DebugFlags {
    private static final String[] keys = {""};
    private final String name;

    NamedState(JSONObject json, String name) {
        super(json);
        this.name = name;
    }

    String getName() {
        return name;
    }

    /** The value that a variable's state gives, or null for any other state. */
    static Object valueOf(DebugFlags state) {
        // Any other DebugFlags type gives null, and so does a NamedState whose JSON lacks the key,
        // since opt returns null for it.
        return state instanceof NamedState ? state.toJson().opt(keys[0]) : null;
    }
}
