package com.apptimize;

/** The test being walked (null outside tests). */
class ResultFilter extends InstanceStack<ApptimizeTest, ApptimizeTest> {
    ResultFilter() {
        super(ApptimizeTest.class, null);
    }

    /**
     * The test itself is the stack entry, so it is not wrapped.
     */
    @Override
    protected ApptimizeTest wrap(ApptimizeTest test) {
        return test;
    }
}
