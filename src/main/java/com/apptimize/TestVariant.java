/*
 * Pairs a test with the state of it that a config makes active, holds that state as JSON, and
 * exposes fields of both. of scans the test's experiments in order and takes the first one found
 * among the config's variable values; with no config or no match, the variant JSON is empty.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

/** A test with the variant of it that the current config gives the user (its active state). */
public class TestVariant {
    private static final String[] keys = {"", "", "", "", "", ""};
    private final ApptimizeTest test;
    private final JSONObject variant;

    TestVariant(ApptimizeTest test, DebugFlags state) {
        this.test = test;
        // An empty object keeps every getter working when there is no state.
        this.variant = state == null ? new JSONObject() : state.toJson();
    }

    // the test's state that is active in the config, if any
    static TestVariant of(ApptimizeTest test, Event config) {
        if (test == null) {
            return null;
        }
        DebugFlags active = null;
        if (config != null) {
            Map<String, DebugFlags> variables = config.getVariables();
            for (DebugFlags state : test.getExperiments()) {
                // containsValue compares by equals across all the map's values, so each
                // experiment's check walks the whole map.
                if (variables.containsValue(state)) {
                    active = state;
                    break;
                }
            }
        }
        return new TestVariant(test, active);
    }

    public Long getId() { return test.getId(); }
    public String getName() { return test.getName(); }
    public String getDescription() { return test.getDescription(); }
    /**
     * Id and start time are null when their key is absent; cycle defaults to 0, policy to -1, and
     * name and key to an empty string.
     */
    public Long getVariantId() { return variant.has(keys[0]) ? variant.optLong(keys[0]) : null; }
    public String getVariantName() { return variant.optString(keys[1]); }
    public String getExperimentKey() { return variant.optString(keys[2]); }
    public Long getStartTime() { return variant.has(keys[3]) ? variant.optLong(keys[3]) : null; }
    public long getCycle() { return variant.optLong(keys[4], 0); }
    public int getPolicy() { return variant.optInt(keys[5], -1); }
}
