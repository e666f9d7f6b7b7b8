/*
 * Keeps per-device results behind the instance lock: metric totals by name, the ids of tests taken
 * part in, the last config version and the config source. After close, metric and participation
 * writes are ignored, while the version and source can still change.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The results kept on the device: the metrics, the tests taken part in, and the config version they go with. */
class LocalStore {
    private ConfigSource configSource;
    /**
     * Stays -1 until updateVersion is first called.
     */
    private long lastVersion = -1;
    private final Map<String, Double> metrics = new HashMap<>();
    /**
     * A set, so recording the same test id twice keeps one entry.
     */
    private final Set<Long> participations = new HashSet<>();
    private boolean closed;

    LocalStore(ConfigSource configSource) {
        this.configSource = configSource;
    }

    synchronized ConfigSource getConfigSource() {
        return configSource;
    }

    synchronized void setConfigSource(ConfigSource configSource) {
        this.configSource = configSource;
    }

    synchronized long getLastVersion() {
        return lastVersion;
    }

    synchronized void updateVersion(long version) {
        lastVersion = version;
    }

    synchronized void recordParticipation(long testId) {
        if (!closed) {
            participations.add(testId);
        }
    }

    synchronized void incrementMetric(String name, double value) {
        if (!closed) {
            Double old = metrics.get(name);
            // A name not yet present starts from 0: incrementing "a" by 2 then by 3 leaves 5.0.
            metrics.put(name, (old == null ? 0 : old) + value);
        }
    }

    synchronized void setMetric(String name, double value) {
        if (!closed) {
            // Replaces any running total, unlike incrementMetric.
            metrics.put(name, value);
        }
    }

    /**
     * One-way: nothing here sets closed back to false.
     */
    synchronized void close() {
        closed = true;
    }
}
