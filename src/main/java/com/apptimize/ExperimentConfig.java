/*
 * Parses a JSON object into a bundle of targeting, rule and event conditions, experiments,
 * variants and optional settings held in final fields, and writes it back out. fromJson pulls each
 * section by a key from the static strings table, and an absent section becomes an empty
 * targeting, an empty list or null settings. The rule and event sets are handed the whole object
 * and read it themselves. toJson omits empty or null sections, and as a ConfigNode the config
 * exposes experiments and then variants as children for traversal by a TypeVisitor.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentConfig implements Jsonable, ConfigNode {

    /**
     * Key table filled once by the static initializer at the end of the class; every section
     * lookup in fromJson and toJson indexes into it.
     */
    private final static String[] strings;

    private final Targeting targeting;
    private final RuleSet ruleSet;
    private final EventSet eventSet;
    private final List<ApptimizeTest> experiments;
    private final List<Variant> variants;
    private final SettingsBlock settings;

    private ExperimentConfig(Targeting targeting, RuleSet ruleSet, EventSet eventSet, List<ApptimizeTest> experiments, List<Variant> variants, SettingsBlock settings) {
        this.targeting = targeting;
        this.ruleSet = ruleSet;
        this.eventSet = eventSet;
        this.experiments = experiments;
        this.variants = variants;
        this.settings = settings;
    }

    /**
     * appConfig is passed through to the rule set, the event set, each experiment and each
     * variant; a JSONException from any malformed element propagates, and no config is built.
     */
    public static ExperimentConfig fromJson(final JSONObject json, final AppConfig appConfig) throws JSONException {
        final Targeting targeting;
        final JSONArray targetingJson = json.optJSONArray(strings[2]);
        if (targetingJson != null) {
            targeting = Targeting.fromJson(targetingJson);
        } else {
            targeting = Targeting.empty();
        }

        final RuleSet ruleSet = RuleSet.fromJson(json, appConfig);

        final EventSet eventSet = EventSet.fromJson(json, appConfig);

        final List<ApptimizeTest> experiments = new ArrayList<ApptimizeTest>();
        final JSONArray experimentsJson = json.optJSONArray(strings[0]);
        if (experimentsJson != null) {
            // Each element must be a JSON object or getJSONObject throws; when
            // DebugFlags.breakLoops is set, only the first element is parsed.
            for (int i = 0; i < experimentsJson.length(); i++) {
                JSONObject experimentJson = experimentsJson.getJSONObject(i);
                experiments.add(ApptimizeTest.fromJson(experimentJson, appConfig));
                if (DebugFlags.breakLoops) break;
            }
        }

        final List<Variant> variants = new ArrayList<Variant>();
        final JSONArray variantsJson = json.optJSONArray(strings[3]);
        if (variantsJson != null) {
            for (int i = 0; i < variantsJson.length(); i++) {
                JSONObject variantJson = variantsJson.getJSONObject(i);
                variants.add(Variant.fromJson(variantJson, appConfig));
                if (DebugFlags.breakLoops) break;
            }
        }

        final SettingsBlock settings;
        final JSONObject settingsJson = json.optJSONObject(strings[1]);
        if (settingsJson != null) {
            settings = SettingsBlock.fromJson(settingsJson);
        } else {
            // A missing settings object leaves settings null, which getSettings returns as is and
            // toJson skips.
            settings = null;
        }

        return new ExperimentConfig(targeting, ruleSet, eventSet, experiments, variants, settings);
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // Targeting is written only when it has ranges, so a targeting with no ranges produces no
        // key at all.
        if (!targeting.getRanges().isEmpty()) {
            final JSONArray targetingJson = targeting.toJson();
            json.put(strings[6], targetingJson);
        }
        // The rule and event sets write their own keys straight into this object rather than
        // returning a value.
        ruleSet.toJson(json);
        eventSet.toJson(json);
        // An empty experiment list writes no key, which fromJson reads back as an empty list
        // again.
        if (!experiments.isEmpty()) {
            JSONArray experimentsJson = new JSONArray();
            for (ApptimizeTest t : experiments) {
                experimentsJson.put(t.toJson());
                if (DebugFlags.breakLoops) break;
            }
            json.put(strings[7], experimentsJson);
        }
        if (!variants.isEmpty()) {
            JSONArray variantsJson = new JSONArray();
            for (Variant v : variants) {
                variantsJson.put(v.toJson());
                if (DebugFlags.breakLoops) break;
            }
            json.put(strings[4], variantsJson);
        }
        if (settings != null) {
            json.put(strings[5], settings.toJson());
        }
        return json;
    }

    @Override
    public List<Condition> getAnyConditions() {
        return ruleSet.getAll();
    }

    @Override
    public List<Condition> getAllConditions() {
        return eventSet.getAll();
    }

    public Targeting getTargeting() {
        return targeting;
    }

    /**
     * Returns the list held in the field itself, not a copy, so a caller's changes are seen by
     * this config and by later toJson calls.
     */
    public List<ApptimizeTest> getExperiments() {
        return experiments;
    }

    public List<Variant> getVariants() {
        return variants;
    }

    public SettingsBlock getSettings() {
        return settings;
    }

    @Override
    public boolean accept(final TypeVisitor visitor) {
        // Hands this config to the visitor and returns the visitor's result unchanged.
        return visitor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        // Builds a fresh list on each call, experiments before variants; for example, two
        // experiments and one variant give three children in that order, and the returned wrapper
        // rejects modification.
        final List<ConfigNode> children = new ArrayList<ConfigNode>();
        children.addAll(getExperiments());
        children.addAll(getVariants());
        return Collections.unmodifiableList(children);
    }

    static {

        final String[] s = new String[] { "", "", "", "", "", "", "", "" };

        // Decodes the obfuscated string table.
        for (int n = 0; n < s.length; n++) {
            // Each character is XORed with one of five keys picked by its position modulo 5, so
            // positions 0 and 5 share the same key.
            char[] chars = s[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 83;
                        break;
                    case 1:
                        key = 85;
                        break;
                    case 2:
                        key = 47;
                        break;
                    case 3:
                        key = 5;
                        break;
                    default:
                        key = 73;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            s[n] = new String(chars).intern();
        }
        // The field is assigned only after every entry has been transformed and interned.
        strings = s;
    }

}
