/*
 * Reads, stores and writes two lists of Condition objects held in a JSON object. fromJson builds
 * each list from an optional array. The private constructor keeps unmodifiable copies of both
 * lists plus one combined list, primaries first, which getAll returns. toJson writes each
 * non-empty list back as an array of Condition.toJson results. The array keys come from a table of
 * four strings decoded in the static block: reading uses entries 1 and 0, and writing uses entries
 * 3 and 2.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a list of primary and a list of secondary conditions read from JSON.
 */
public class RuleSet {

    /**
     * Shared instance with no conditions; the constructor only copies its arguments, so it can run
     * before the static string table below is filled.
     */
    public static final RuleSet EMPTY = new RuleSet(Collections.<Condition>emptyList(), Collections.<Condition>emptyList());

    private final List<Condition> primaryRules;
    private final List<Condition> secondaryRules;

    private final List<Condition> allRules;

    /**
     * Copies both lists, so later changes to the caller's lists don't show here, and builds
     * allRules once, so getAll does no work per call.
     */
    private RuleSet(List<Condition> primary, List<Condition> secondary) {
        primaryRules = Collections.unmodifiableList(new ArrayList<>(primary));
        secondaryRules = Collections.unmodifiableList(new ArrayList<>(secondary));
        List<Condition> r = new ArrayList<>(primaryRules);
        r.addAll(secondaryRules);
        allRules = Collections.unmodifiableList(r);
    }

    /**
     * Each array element must be a JSON object, since getJSONObject throws JSONException
     * otherwise, and Condition.fromJson may throw too, so one bad rule fails the whole RuleSet. A
     * key that is missing or holds a non-array gives an empty list.
     */
    static RuleSet fromJson(JSONObject json, AppConfig appConfig) throws JSONException {
        boolean debugMode = DebugFlags.debugMode;
        List<Condition> primaryConditions = new ArrayList<>();
        // Primary rules come from table entry 1 and secondary rules from entry 0.
        final JSONArray primaryRules = json.optJSONArray(STRINGS[1]);
        if (primaryRules != null) {
            for (int i = 0; i < primaryRules.length(); i++) {
                primaryConditions.add(Condition.fromJson(primaryRules.getJSONObject(i), appConfig));
                if (debugMode) { break; }
            }
        }

        List<Condition> secondaryConditions = new ArrayList<>();
        final JSONArray secondaryRules = json.optJSONArray(STRINGS[0]);
        if (secondaryRules != null) {
            for (int i = 0; i < secondaryRules.length(); i++) {
                secondaryConditions.add(Condition.fromJson(secondaryRules.getJSONObject(i), appConfig));
                if (debugMode) { break; }
            }
        }

        return new RuleSet(primaryConditions, secondaryConditions);
    }

    /**
     * Adds keys to the given object rather than building a new one. An empty list writes no key at
     * all, leaving any existing value under that key untouched, while put replaces an existing
     * value for a non-empty list.
     */
    void toJson(JSONObject json) throws JSONException {
        boolean debugMode = DebugFlags.debugMode;
        if (!this.primaryRules.isEmpty()) {
            JSONArray jsonRules = new JSONArray();
            for (Condition rule : this.primaryRules) {
                jsonRules.put(rule.toJson());
                if (debugMode) { break; }
            }
            // Written under table entry 3; secondary rules go under entry 2.
            json.put(STRINGS[3], jsonRules);
        }

        if (!this.secondaryRules.isEmpty()) {
            JSONArray jsonRules = new JSONArray();
            for (Condition rule : this.secondaryRules) {
                jsonRules.put(rule.toJson());
                if (debugMode) { break; }
            }
            json.put(STRINGS[2], jsonRules);
        }
    }

    /**
     * @return All conditions represented by this RuleSet, the primary conditions first.
     */
    List<Condition> getAll() {
        // Returns the list built in the constructor; it is unmodifiable, so callers can't alter
        // the rules through it.
        return this.allRules;
    }

    /**
     * Four strings decoded by the static block below and read by index.
     */
    private static final String[] STRINGS;

    // decodes the string table
    static {
        // Each pass XORs the current encoded text one character at a time, interns it and stores
        // it at index. Stages -1, 0, 1 and 2 fill indices 0 to 3, and stage 2 ends the loop.
        String[] strings = new String[4];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int nextStage = -1;
        decode:
        while (true) {
            int stage = nextStage;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int len = length;
            char[] buffer = chars;
            int done;
            if (length == 1) {
                done = 0;
            } else {
                done = 1;
            }
            while (true) {
                if (done == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // Five keys cycle with the position modulo 5; e.g. position 3 uses 7.
                        switch (pos % 5) {
                            case 0:
                                key = 96;
                                break;
                            case 1:
                                key = 95;
                                break;
                            case 2:
                                key = 113;
                                break;
                            case 3:
                                key = 7;
                                break;
                            default:
                                key = 114;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (len != 0) {
                            break;
                        }
                        work = buffer;
                        at = len;
                    }
                    done = 1;
                    continue;
                }
                if (len <= pos) {
                    String value = new String(buffer).intern();
                    switch (stage) {
                        case 0:
                            target[index] = value;
                            target = strings;
                            index = 2;
                            encoded = "";
                            nextStage = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = strings;
                            index = 3;
                            encoded = "";
                            nextStage = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            break decode;
                        default:
                            target[index] = value;
                            target = strings;
                            index = 1;
                            encoded = "";
                            nextStage = 0;
                            continue decode;
                    }
                }
                done = 0;
            }
        }
        STRINGS = strings;
    }
}
