package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** A config snapshot: the record it was worked out from, the active states, tests and event matchers. */
public class Event {
    private final StartupEvent startupEvent;
    private final Map<String, DebugFlags> variables;
    private final Map<String, DebugFlags> winners;
    private final Map<String, Long> testIdsByVariable;
    private final Set<Long> testIds;
    private final Set<String> variableNames;
    private final List<EventMatcher> matchers;

    Event(StartupEvent startupEvent, Map<String, DebugFlags> variables, Map<String, DebugFlags> winners, Map<String, Long> testIdsByVariable, Set<Long> testIds, Set<String> variableNames, List<EventMatcher> matchers) {
        this.startupEvent = startupEvent;
        this.variables = variables;
        this.winners = winners;
        this.testIdsByVariable = testIdsByVariable;
        this.testIds = testIds;
        this.variableNames = variableNames;
        this.matchers = matchers;
    }

    StartupEvent getStartupEvent() {
        return startupEvent;
    }

    Map<String, DebugFlags> getVariables() {
        return variables;
    }

    Map<String, DebugFlags> getWinners() {
        return winners;
    }

    Map<String, Long> getTestIdsByVariable() {
        return testIdsByVariable;
    }

    Set<Long> getActiveIds() {
        return testIds;
    }

    Set<String> getActiveNames() {
        return variableNames;
    }

    List<EventMatcher> getMatchers() {
        return matchers;
    }
}
