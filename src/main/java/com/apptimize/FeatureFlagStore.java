/*
 * Keeps one flag for each key of the attribute config, replaced as a whole on each update and
 * handed out only as copies taken under the lock.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** The feature flags that targeting is given, as the metadata's attribute config sets them. */
class FeatureFlagStore implements AttributeStore {
    private final Map<String, Boolean> flags = new HashMap<>();

    synchronized Map<String, Boolean> getFlags() {
        return new HashMap<>(flags);
    }

    @Override
    public synchronized void update(JSONObject attributeConfig, Request request) {
        // A null config leaves the current flags as they are rather than clearing them.
        if (attributeConfig == null) {
            return;
        }
        flags.clear();
        for (Iterator<String> keys = attributeConfig.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optBoolean gives false for a value that is neither a boolean nor the string "true".
            flags.put(key, attributeConfig.optBoolean(key));
        }
    }

    @Override
    public Map<String, Boolean> getAttributes() {
        return getFlags();
    }
}
