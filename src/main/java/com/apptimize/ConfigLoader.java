/*
 * Rebuilds an Event from a JSON configuration kept in a cache. load reads and parses the cached
 * text, and build then parses the startup section, gathers variable names, builds eligible rules
 * from them and adds one rule per experiment entry. A failure on that path is logged and turned
 * into a null result instead of an exception: absent text, unparseable text, or an exception
 * thrown while building. Lookup keys and log messages come from the keys table, which the static
 * block fills once when the class loads.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader {
    private static final String TAG;
    private static final String[] keys;

    static {
        // Each entry is decoded once here, so keys[i] holds the decoded form of encoded[i] for
        // every index.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
        keys = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            keys[i] = decode(encoded[i]);
        }
        TAG = ConfigLoader.class.getSimpleName();
    }

    // XOR-decodes a string with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k;
            // The key depends only on the position modulo 5, so index 7 uses 7 % 5 = 2, which is
            // key 53; applying the same XOR a second time restores the input.
            switch (i % 5) {
                case 0:
                    k = 21;
                    break;
                case 1:
                    k = 13;
                    break;
                case 2:
                    k = 53;
                    break;
                case 3:
                    k = 42;
                    break;
                default:
                    k = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ k);
        }
        // Interning returns the shared canonical String instance for equal text.
        return new String(chars).intern();
    }

    static JSONObject loadConfig(CacheStore cacheStore) {
        String cachedJson;
        // The session is closed in the finally block even if get throws; commit runs only after a
        // read that returned normally.
        CacheSession session = cacheStore.openSession();
        try {
            cachedJson = session.get(keys[0]);
            session.commit();
        } finally {
            session.close();
        }
        // A missing cache entry yields null without logging; a malformed one is logged as a
        // warning and also yields null.
        if (cachedJson == null) {
            return null;
        }
        try {
            return new JSONObject(cachedJson);
        } catch (JSONException e) {
            Logger.logWarning(TAG, keys[1]);
            return null;
        }
    }

    public static JSONObject getNestedObject(JSONObject configResponse) {
        if (configResponse == null) {
            return null;
        }
        // optJSONObject gives null when the key is absent or holds a non-object, and that null is
        // returned unchanged.
        JSONObject config = configResponse.optJSONObject(keys[10]);
        if (config != null) {
            Logger.logInfo(TAG, keys[11]);
        }
        return config;
    }

    public static Event load(CacheStore cacheStore, AppConfig appConfig) {
        JSONObject config = loadConfig(cacheStore);
        if (config == null) {
            Logger.logInfo(TAG, keys[3]);
            return null;
        }
        Logger.logInfo(TAG, keys[2]);
        // Any exception from build, including JSON errors from a missing section, is logged and
        // mapped to null.
        try {
            return build(config, appConfig);
        } catch (Exception e) {
            Logger.logWarning(TAG, keys[4]);
            return null;
        }
    }

    private static Event build(JSONObject config, AppConfig appConfig) throws JSONException {
        StartupEvent startupEvent = StartupEvent.parse(config.getJSONObject(keys[12]), appConfig);
        // Only a dynamic request leads to an Event; any other request type makes build return
        // null.
        if (!(startupEvent.getRequest() instanceof DynamicRequest)) {
            return null;
        }
        HashMap namedStates = new HashMap();
        HashMap allTestsById = new HashMap();
        HashSet enrolledTestIds = new HashSet();
        // Names must be read before the eligible rules are built, because buildRules takes them as
        // input.
        Set<String> allVariableNames = readNames(config, startupEvent);
        ArrayList runOncePerSessionRules = new ArrayList();
        Map allEligibleRules = RuleBuilder.buildRules(startupEvent, allVariableNames);
        // populateRules fills namedStates, allTestsById and enrolledTestIds in place.
        populateRules(config, namedStates, allTestsById, enrolledTestIds);
        return new Event(startupEvent, namedStates, allEligibleRules, allTestsById, enrolledTestIds, allVariableNames, runOncePerSessionRules);
    }

    private static void populateRules(JSONObject response, Map<String, NamedState> namedStates, Map<String, Long> allTestsById, Set<Long> enrolledTestIds) throws JSONException {
        JSONObject experiments = response.optJSONObject(keys[6]);
        if (experiments != null) {
            Iterator keyIterator = experiments.keys();
            while (keyIterator.hasNext()) {
                String key = (String) keyIterator.next();
                JSONObject experiment = experiments.getJSONObject(key);
                TestDefinition testDefinition = TestDefinition.parse(experiment);
                // Each experiment's map key must equal the key inside its parsed definition; a
                // single mismatch throws and aborts the whole build, so load returns null.
                if (key.equals(testDefinition.key)) {
                    enrolledTestIds.add(testDefinition.target.getId());
                    RuleBuilder.addRule(testDefinition, namedStates, allTestsById);
                } else {
                    throw new JSONException(keys[5]);
                }
            }
        }
    }

    private static Set<String> readNames(JSONObject response, StartupEvent e) throws JSONException {
        Set<String> rtn = new HashSet();
        // An explicit name array takes precedence over the request entries; null or empty names
        // are rejected, and duplicate names collapse into one set entry.
        if (response.has(keys[7])) {
            JSONArray set = response.getJSONArray(keys[8]);
            for (int i = 0; i < set.length(); i++) {
                String name = set.getString(i);
                if (name == null || "".equals(name)) {
                    throw new ApiException(keys[9]);
                }
                rtn.add(name);
            }
        } else {
            // Otherwise the names come from the request's entries; when called from build, the
            // request has already been checked to be dynamic.
            LoadRequest request = e.getRequest();
            if (request instanceof DynamicRequest) {
                for (RuleEntry test : ((DynamicRequest) request).getEntries()) {
                    rtn.add(test.getName());
                }
            }
        }
        return rtn;
    }
}
