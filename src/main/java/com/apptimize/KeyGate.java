package com.apptimize;

import java.util.Set;

/** Lets the walk into a test only when it is active (and among the given ids, when ids are given). */
class KeyGate extends NodeHandler {
    private final Set<Long> ids;
    private StateEvaluator targetingFilter;
    private KeySetFilter keyFilter;
    private CombinedFilter combinedFilter;

    KeyGate(Set<Long> ids) {
        this.ids = ids;
    }

    static void setTargetingFilter(KeyGate gate, StateEvaluator targetingFilter) {
        gate.targetingFilter = targetingFilter;
    }

    static void setKeyFilter(KeyGate gate, KeySetFilter keyFilter) {
        gate.keyFilter = keyFilter;
    }

    static void setCombinedFilter(KeyGate gate, CombinedFilter combinedFilter) {
        gate.combinedFilter = combinedFilter;
    }

    @Override
    boolean visit(ApptimizeTest test) {
        // A null id set lets every test on to the combined check; an empty set turns every test
        // away.
        if (ids != null && !ids.contains(test.getId())) {
            return false;
        }
        // The combined filter must be set before the walk, or this throws.
        return combinedFilter.peek();
    }
}
