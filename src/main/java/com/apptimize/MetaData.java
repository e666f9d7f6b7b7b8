/*
 * Parses the fetched metadata JSON once into tests, conditions, event rules and an optional
 * settings block. It keeps the original JSON for toJson and for keys that are read later on
 * demand. The variants, change items, upload targets and entries are rebuilt from the tests list
 * on each call. It is also the root node of the config tree, with the tests as its children for a
 * TypeVisitor.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The tests' metadata as fetched from the server: its sequence number, tests, conditions and event rules. */
public class MetaData extends LoadRequest implements ConfigNode {
    private static final String[] keys = {"sequenceNumber", "tests", "conditions", "rules", "attributes"};
    /**
     * Key names kept apart from keys: index 0 is compared with a test's type name, 1 names the
     * upload targets and 2 the settings block.
     */
    private static final String[] hiddenKeys = {"", "", ""};
    private final JSONObject json;
    private final int sequenceNumber;
    private final List<ApptimizeTest> tests;
    private final List<Condition> conditions;
    private final List<MatchRule> rules;
    private final SettingsBlock settings;

    private MetaData(JSONObject json, int sequenceNumber, List<ApptimizeTest> tests, List<Condition> conditions, List<MatchRule> rules, SettingsBlock settings) {
        this.json = json;
        this.sequenceNumber = sequenceNumber;
        this.tests = tests;
        this.conditions = conditions;
        this.rules = rules;
        this.settings = settings;
    }

    /**
     * Tests and rules are optional arrays, but the sequence number is required: getInt throws
     * JSONException when it is missing or not numeric. One malformed test, rule or condition entry
     * fails the whole parse.
     */
    static MetaData fromJson(JSONObject json, AppConfig appConfig) throws JSONException {
        List<ApptimizeTest> tests = new ArrayList<>();
        JSONArray testsJson = json.optJSONArray(keys[1]);
        for (int i = 0; testsJson != null && i < testsJson.length(); i++) {
            tests.add(ApptimizeTest.fromJson(testsJson.getJSONObject(i), appConfig));
        }
        List<MatchRule> rules = new ArrayList<>();
        JSONArray rulesJson = json.optJSONArray(keys[3]);
        for (int i = 0; rulesJson != null && i < rulesJson.length(); i++) {
            rules.add(MatchRule.fromJson(rulesJson.getJSONObject(i), appConfig));
        }
        JSONObject settingsJson = json.optJSONObject(hiddenKeys[2]);
        return new MetaData(json, json.getInt(keys[0]), tests, MatchRule.conditions(json.optJSONArray(keys[2]), appConfig), rules,
                settingsJson != null ? SettingsBlock.fromJson(settingsJson) : null);
    }

    @Override
    JSONObject toJson() {
        // Returns the object that was parsed, which getAttributeConfig and getUploadTargets also
        // read from.
        return json;
    }

    @Override
    int getSequenceNumber() {
        return sequenceNumber;
    }

    JSONObject getAttributeConfig() {
        // Null when the metadata has no object under this key.
        return json.optJSONObject(keys[4]);
    }

    // the settings block of the metadata; null where it has none
    SettingsBlock getSettings() {
        return settings;
    }

    List<Condition> getConditions() {
        return conditions;
    }

    List<MatchRule> getRules() {
        return rules;
    }

    List<ApptimizeTest> getTests() {
        return tests;
    }

    // the tests as their instant updates or winners: instant updates by the hidden type name, winners otherwise
    List<VariantInfo> getVariants() {
        List<VariantInfo> variants = new ArrayList<>();
        for (ApptimizeTest test : tests) {
            // A test with a null type counts as a winner.
            boolean instantUpdate = test.getType() != null && hiddenKeys[0].equals(test.getType().getTypeName());
            // Exactly one of the two id slots is filled. An instant update with id 7 gives (name,
            // 7, null, ...), and a winner with id 7 gives (name, null, 7, ...).
            variants.add(new VariantInfo(test.getName(), instantUpdate ? test.getId() : null, instantUpdate ? null : test.getId(), null, null, new ArrayList<TargetedObject>(test.getExperiments())));
        }
        return variants;
    }

    @Override
    List<ListItem> getItems() {
        List<ListItem> items = new ArrayList<>();
        for (ApptimizeTest test : tests) {
            for (DebugFlags state : test.getExperiments()) {
                // States of other kinds carry no changes and are skipped.
                if (state instanceof MessageItem) {
                    items.add(((MessageItem) state).getChanges());
                }
            }
        }
        return items;
    }

    List<ArrayProvider> getEntries() {
        // A new list, so callers can change it without changing the tests.
        return new ArrayList<ArrayProvider>(tests);
    }

    @Override
    List<JSONObject> getUploadTargets() {
        List<JSONObject> targets = new ArrayList<>();
        JSONArray array = json.optJSONArray(hiddenKeys[1]);
        // A missing array yields an empty list; entries that are not JSON objects are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject target = array.optJSONObject(i);
            if (target != null) {
                targets.add(target);
            }
        }
        return targets;
    }

    ApptimizeTest findTest(Long testId) {
        for (ApptimizeTest test : tests) {
            // Linear scan in list order. A null or unknown id matches nothing and leads to null.
            if (test.getId().equals(testId)) {
                return test;
            }
        }
        return null;
    }

    @Override
    public boolean accept(TypeVisitor visitor) {
        // Hands this node to the visitor and returns its answer.
        return visitor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        // A read-only view over the tests list.
        return Collections.<ConfigNode>unmodifiableList(tests);
    }
}
