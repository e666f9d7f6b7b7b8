package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Keeps the keys (test id, variant id) of the test runs that were reported since the config last changed. */
class EnrollmentTracker {
    final ExperimentManager experimentManager;
    final Set<Long> tracked = new HashSet<>();
    private boolean started;

    EnrollmentTracker(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    /**
     * A variant key is the enrolled variant id, otherwise the test id.
     */
    static Long keyFor(ApptimizeTestInfo testInfo, boolean variant) {
        return variant ? testInfo.getEnrolledVariantId() : testInfo.getTestId();
    }

    synchronized void start() {
        started = true;
    }

    synchronized void track(Set<Long> keys) {
        // Keys given before start() are dropped, not kept for later.
        if (started) {
            tracked.addAll(keys);
        }
    }

    synchronized void update() {
        tracked.clear();
    }
}
