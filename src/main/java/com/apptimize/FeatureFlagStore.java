package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** The feature flags that targeting is given. */
class FeatureFlagStore {
    private final Map<String, Boolean> flags = new HashMap<>();

    synchronized Map<String, Boolean> getFlags() {
        return new HashMap<>(flags);
    }
}
