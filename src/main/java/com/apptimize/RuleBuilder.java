package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Rebuilds a cached snapshot's states by name. */
class RuleBuilder {
    /** The states of a DynamicRequest's entries whose names are among the given ones. */
    static Map<String, DebugFlags> buildRules(StartupEvent startupEvent, Set<String> names) {
        Map<String, DebugFlags> rules = new HashMap<>();
        // The cast assumes the snapshot's request is a DynamicRequest; any other request type
        // throws ClassCastException.
        for (RuleEntry entry : ((DynamicRequest) startupEvent.getRequest()).getEntries()) {
            if (names.contains(entry.getName())) {
                rules.put(entry.getName(), entry.getState());
            }
        }
        return rules;
    }

    /** Adds a cached test's named states, and their test's id by name. */
    static void addRule(TestDefinition test, Map<String, NamedState> states, Map<String, Long> testIds) {
        for (DebugFlags state : test.target.getExperiments()) {
            if (state instanceof NamedState) {
                // A later state with the same name replaces an earlier one in both maps. States
                // that are not NamedState are skipped.
                states.put(((NamedState) state).getName(), (NamedState) state);
                testIds.put(((NamedState) state).getName(), test.target.getId());
            }
        }
    }
}
