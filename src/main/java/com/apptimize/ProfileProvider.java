package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The user's profile: its values (the config that targeting reads) and test groups. */
class ProfileProvider implements ChangeListener, ConfigStore {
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

    synchronized Map<String, Set<String>> getGroups() {
        return groups;
    }

    void addListener(ProfileChangeCallback listener) {
        listeners.add(listener);
    }

    ChangeListener getChangeListener() {
        return this;
    }

    @Override
    public void onStart(LoadRequest loadRequest, Callback callback) {
        callback.onSuccess();
    }

    @Override
    public void onStop(LoadRequest loadRequest, Callback callback) {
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
        return Boolean.TRUE.equals(profile.get(key));
    }

    @Override
    public synchronized Map<String, Object> getAll() {
        return new HashMap<>(profile);
    }
}
