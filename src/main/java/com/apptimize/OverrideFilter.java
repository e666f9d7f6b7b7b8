package com.apptimize;

/** Whether the test being walked was already taken earlier in the walk (a later copy is overridden). */
class OverrideFilter extends InstanceStack<ApptimizeTest, Boolean> {
    private ConfigVisitor visitor;

    OverrideFilter() {
        super(ApptimizeTest.class, Boolean.FALSE);
    }

    static void setVisitor(OverrideFilter filter, ConfigVisitor visitor) {
        filter.visitor = visitor;
    }

    /**
     * True when the visitor has already recorded this test's id. setVisitor must run before the
     * first wrap.
     */
    @Override
    protected Boolean wrap(ApptimizeTest test) {
        return visitor.visited.contains(test.getId());
    }
}
