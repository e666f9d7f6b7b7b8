/*
 * Keeps a stack with one Boolean per test being walked. The value for each pushed test is computed
 * from the tops of the override, key-set and targeting filters, which must all be set through the
 * static setters first.
 */
package com.apptimize;

/** Whether the test being walked is active: not overridden, and kept or targeted. */
class CombinedFilter extends InstanceStack<ApptimizeTest, Boolean> {
    private OverrideFilter overrideFilter;
    private StateEvaluator targetingFilter;
    private KeySetFilter keyFilter;

    CombinedFilter() {
        super(ApptimizeTest.class, Boolean.FALSE);
    }

    static void setOverrideFilter(CombinedFilter filter, OverrideFilter overrideFilter) {
        filter.overrideFilter = overrideFilter;
    }

    static void setTargetingFilter(CombinedFilter filter, StateEvaluator targetingFilter) {
        filter.targetingFilter = targetingFilter;
    }

    static void setKeyFilter(CombinedFilter filter, KeySetFilter keyFilter) {
        filter.keyFilter = keyFilter;
    }

    @Override
    protected Boolean wrap(ApptimizeTest test) {
        // A test is active only when it is not overridden and is either in the key set or not
        // sampled out. With override false, key false and sampled false, the result is true. With
        // override true, the result is false whatever the other two say.
        return !overrideFilter.peek() && (keyFilter.peek() || !targetingFilter.isSampled());
    }
}
