package com.apptimize;

import org.json.JSONObject;

/** A named state whose value is worked out from other states. */
class DerivedState extends NamedState {
    /**
     * Adds nothing to NamedState; the type alone marks it as derived.
     */
    DerivedState(JSONObject json, String name) {
        super(json, name);
    }
}
