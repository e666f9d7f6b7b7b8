/*
 * Adds a state's name to a set as the walk visits it, when the key filter marks the current test
 * or the targeting filter reports it unsampled. Both filters must be set before the walk begins.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the names of the states in the tests that are kept or targeted. */
class KeyCollector extends NodeHandler {
    private final Set<String> keys = new HashSet<>();
    private KeySetFilter keyFilter;
    private StateEvaluator targetingFilter;

    static void setKeyFilter(KeyCollector collector, KeySetFilter keyFilter) {
        collector.keyFilter = keyFilter;
    }

    static void setTargetingFilter(KeyCollector collector, StateEvaluator targetingFilter) {
        collector.targetingFilter = targetingFilter;
    }

    static Set<String> getKeys(KeyCollector collector) {
        return collector.keys;
    }

    @Override
    boolean visit(DebugFlags state) {
        if ((keyFilter.peek() || !targetingFilter.isSampled()) && state instanceof NamedState) {
            keys.add(((NamedState) state).getName());
        }
        // Returning true keeps the walk going after every state.
        return true;
    }
}
