/*
 * A walk handler that records baseline states. For each named state visited while the targeting
 * filter reports not sampled, it stores the state and the id of the test on top of the baseline
 * filter stack. It writes into the two maps passed to the constructor, which the caller owns and
 * reads after the walk. visit dereferences both filters, so the static setters must run before the
 * walk starts.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/** Builds the baseline: the states, by name, of every targeted test. */
class BaselineBuilder extends NodeHandler {
    private final Map<String, DebugFlags> states;
    private final Map<String, Long> testIdsByName;
    private BaselineFilter baselineFilter;
    private StateEvaluator targetingFilter;

    BaselineBuilder(Map<String, DebugFlags> states, Map<String, Long> testIdsByName, List<ListItem> matchers, AppConfig appConfig) {
        this.states = states;
        this.testIdsByName = testIdsByName;
    }

    static void setBaselineFilter(BaselineBuilder builder, BaselineFilter baselineFilter) {
        builder.baselineFilter = baselineFilter;
    }

    static void setTargetingFilter(BaselineBuilder builder, StateEvaluator targetingFilter) {
        builder.targetingFilter = targetingFilter;
    }

    @Override
    boolean visit(DebugFlags state) {
        // The state's name is the key of both maps, so a later state with the same name replaces
        // an earlier one and its test id. For example, two tests both setting "x" leave only the
        // second's state and id.
        if (!targetingFilter.isSampled() && state instanceof NamedState) {
            String name = ((NamedState) state).getName();
            states.put(name, state);
            testIdsByName.put(name, baselineFilter.peek().getId());
        }
        // Always returns true, whether or not the state was recorded.
        return true;
    }
}
