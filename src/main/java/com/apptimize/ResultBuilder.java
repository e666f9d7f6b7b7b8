package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Builds the results of a walk: the active tests (kept results reused), their ids, their states by name. */
class ResultBuilder extends NodeHandler {
    private final Map<Long, CachedResource> previous;
    private final Map<Long, CachedResource> results;
    private final Set<Long> ids;
    private final Map<String, DebugFlags> states;
    private final Map<String, Long> testIdsByName;
    private ResultFilter resultFilter;
    private CombinedFilter combinedFilter;

    ResultBuilder(Map<Long, CachedResource> previous, Map<Long, CachedResource> results, Set<Long> ids, Map<String, DebugFlags> states, Map<String, Long> testIdsByName, List<EventMatcher> matchers, AppConfig appConfig) {
        this.previous = previous;
        this.results = results;
        this.ids = ids;
        this.states = states;
        this.testIdsByName = testIdsByName;
    }

    static void setResultFilter(ResultBuilder builder, ResultFilter resultFilter) {
        builder.resultFilter = resultFilter;
    }

    static void setCombinedFilter(ResultBuilder builder, CombinedFilter combinedFilter) {
        builder.combinedFilter = combinedFilter;
    }

    @Override
    boolean visit(ApptimizeTest test) {
        Long id = test.getId();
        ids.add(id);
        CachedResource kept = previous.get(id);
        results.put(id, kept != null ? kept : new CachedResource(test));
        return true;
    }

    @Override
    boolean visit(DebugFlags state) {
        if (combinedFilter.peek() && state instanceof NamedState) {
            String name = ((NamedState) state).getName();
            states.put(name, state);
            testIdsByName.put(name, resultFilter.peek());
        }
        return true;
    }
}
