package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** When each test was last run and under which enrollment policy, for the tests of the current config. */
class SnapshotStore {
    private final Map<Long, Long> activationTimes = new HashMap<>();
    private final Map<Long, Integer> policies = new HashMap<>();

    synchronized Map<Long, Long> getActivationTimes() {
        return new HashMap<>(activationTimes);
    }

    synchronized boolean getEnrollmentState(Long testId) {
        return activationTimes.containsKey(testId);
    }

    // true when the test runs for the first time under this policy
    synchronized boolean recordEnrollment(Long testId, int policy) {
        // The time is refreshed on every call, whether or not this is a first run.
        activationTimes.put(testId, System.currentTimeMillis());
        Integer previous = policies.put(testId, policy);
        // A new test or a changed policy both count as a first run. For example, policy 1 then 2
        // gives true, and 2 again gives false.
        return previous == null || previous != policy;
    }

    synchronized void applyConfig(Event config) {
        if (config == null) {
            return;
        }
        // Tests no longer active lose their time and policy, so a test that returns counts as a
        // first run again.
        activationTimes.keySet().retainAll(config.getActiveIds());
        policies.keySet().retainAll(config.getActiveIds());
    }
}
