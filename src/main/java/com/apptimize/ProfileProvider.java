/*
 * Holds the user's profile values and test groups and serves them to targeting as a ConfigStore.
 * Both maps are rebuilt from scratch whenever a MetaData passes through this object as a change
 * listener. Both onStart and onStop reload and then report success, so the next step of a chain
 * runs only after the maps are replaced. Reads and reloads share the instance lock, so a reader
 * never sees a half-filled map. getAll returns a copy, but getGroups hands out the live map.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The user's profile: its values (the config that targeting reads) and test groups, as each applied metadata gives them. */
class ProfileProvider implements ChangeListener, ConfigStore {
    private static final String[] keys = {"", ""};
    private final Map<String, Object> profile = new HashMap<>();
    private final Map<String, Set<String>> groups = new HashMap<>();
    private final List<ProfileChangeCallback> listeners = new CopyOnWriteArrayList<>();
    private final ServerClock clock;

    ProfileProvider(ServerClock clock) {
        this.clock = clock;
    }

    ServerClock getResolver() {
        return clock;
    }

    /**
     * Returns the live map, which the next load clears and refills; a caller that keeps the map
     * sees those changes.
     */
    synchronized Map<String, Set<String>> getGroups() {
        return groups;
    }

    void addListener(ProfileChangeCallback listener) {
        listeners.add(listener);
    }

    ChangeListener getChangeListener() {
        return this;
    }

    // read in place, so the targeting request made before this step of the chain sees them
    private synchronized void load(LoadRequest loadRequest) {
        // Any other kind of request leaves the current profile and groups unchanged.
        if (!(loadRequest instanceof MetaData)) {
            return;
        }
        // Both maps are cleared before parsing, so a key missing from the new metadata is removed
        // rather than kept from the previous load.
        profile.clear();
        groups.clear();
        try {
            JSONObject json = loadRequest.toJson();
            for (Map.Entry<String, Object> value : JsonConverter.getTypedMap(keys[0], json, Object.class).entrySet()) {
                // Each value is stored in the form JsonConverter.unwrapJson returns, not as the
                // raw JSON value.
                profile.put(value.getKey(), JsonConverter.unwrapJson(value.getValue()));
            }
            for (Map.Entry<String, JSONArray> group : JsonConverter.getTypedMap(keys[1], json, JSONArray.class).entrySet()) {
                Set<String> names = new HashSet<>();
                // Each group's array becomes a set, so a repeated name is kept once; for example,
                // ["a","b","a"] gives {a, b}.
                for (int i = 0; i < group.getValue().length(); i++) {
                    names.add(group.getValue().getString(i));
                }
                groups.put(group.getKey(), names);
            }
        } catch (JSONException e) {
            Logger.logDebug(ProfileProvider.class.getSimpleName(), "", e);
        }
    }

    @Override
    public void onStart(LoadRequest loadRequest, Callback callback) {
        load(loadRequest);
        // Success is reported even when nothing was loaded, so the chain continues past this step
        // either way.
        callback.onSuccess();
    }

    @Override
    public void onStop(LoadRequest loadRequest, Callback callback) {
        load(loadRequest);
        callback.onSuccess();
    }

    @Override
    public synchronized Object getValue(String key) {
        return profile.get(key);
    }

    @Override
    public synchronized boolean hasKey(String key) {
        return profile.containsKey(key);
    }

    @Override
    public synchronized boolean isFlagSet(String key) {
        // Only a stored Boolean true counts; the string "true", a missing key or a null value all
        // give false.
        return Boolean.TRUE.equals(profile.get(key));
    }

    @Override
    public synchronized Map<String, Object> getAll() {
        // Returns a copy, so the caller may change it without affecting the profile.
        return new HashMap<>(profile);
    }
}
