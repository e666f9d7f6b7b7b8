/*
 * Visits test states and adds each one to the collector when the combined filter's peek is true.
 */
package com.apptimize;

/** Gathers the states of the active tests into a ResourceCollector. */
class ResourceGatherer extends NodeHandler {
    private final ResourceCollector collector;
    private CombinedFilter combinedFilter;

    ResourceGatherer(ResourceCollector collector) {
        this.collector = collector;
    }

    /**
     * Must be called before the first visit, because visit reads the filter without a null check.
     */
    static void setCombinedFilter(ResourceGatherer gatherer, CombinedFilter combinedFilter) {
        gatherer.combinedFilter = combinedFilter;
    }

    @Override
    boolean visit(DebugFlags state) {
        if (combinedFilter.peek()) {
            collector.add(state);
        }
        // Returns true for every state, whether or not it was collected.
        return true;
    }
}
