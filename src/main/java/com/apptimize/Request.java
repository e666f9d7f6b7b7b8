/*
 * Bundles the profile, the attribute maps, the test groups, the settings and a revision number
 * into one targeting context. Each with method builds a new Request that shares the same maps, so
 * changing a map returned by one copy affects every copy. The time is the only field that is set
 * after construction.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/** The targeting context: what Conditions are evaluated against. */
class Request {
    private final ConfigStore profile;
    private final Map<String, Object> userData;
    private final Map<String, Object> deviceData;
    private final Map<String, Boolean> featureFlags;
    private final Map<String, Set<String>> testGroups;
    private final SettingsBlock settings;
    private final int revision;
    /**
     * Not final and not a constructor argument: it starts at 0, and only withAttributes and
     * withTime set it.
     */
    private long time;

    Request(ConfigStore profile, Map<String, Object> userData, Map<String, Object> deviceData, Map<String, Boolean> featureFlags,
            Map<String, Set<String>> testGroups, SettingsBlock settings, int revision) {
        this.profile = profile;
        this.userData = userData;
        this.deviceData = deviceData;
        this.featureFlags = featureFlags;
        this.testGroups = testGroups;
        this.settings = settings;
        this.revision = revision;
    }

    /**
     * Puts the sequence number in place of the revision. Unlike the other two with methods, it
     * does not copy the time, so the new request's time is 0.
     */
    Request withSequenceNumber(int sequenceNumber) {
        return new Request(profile, userData, deviceData, featureFlags, testGroups, settings, sequenceNumber);
    }

    /**
     * Replaces the feature flags, not the userData map that getAttributes returns.
     */
    Request withAttributes(Map<String, Boolean> flags) {
        Request request = new Request(profile, userData, deviceData, flags, testGroups, settings, revision);
        // The time is copied by hand because the constructor leaves it at 0.
        request.time = time;
        return request;
    }

    Request withTime(long time) {
        Request request = new Request(profile, userData, deviceData, featureFlags, testGroups, settings, revision);
        request.time = time;
        return request;
    }

    ConfigStore getConfigStore() {
        return profile;
    }

    Map<String, Object> getAttributes() {
        return userData;
    }

    Map<String, Object> getDeviceData() {
        return deviceData;
    }

    Map<String, Boolean> getFeatureFlags() {
        return featureFlags;
    }

    Map<String, Set<String>> getTestGroups() {
        return testGroups;
    }

    /**
     * Returns the settings block given at construction.
     */
    SettingsBlock getMetadata() {
        return settings;
    }

    int getRevision() {
        return revision;
    }
}
