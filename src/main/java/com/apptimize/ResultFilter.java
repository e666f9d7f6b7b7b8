package com.apptimize;

/** The id of the test being walked (null outside tests). */
class ResultFilter extends InstanceStack<ApptimizeTest, Long> {
    ResultFilter() {
        super(ApptimizeTest.class, null);
    }

    @Override
    protected Long wrap(ApptimizeTest test) {
        return test.getId();
    }
}
