package com.apptimize;

/** One change that a test applies; it knows the test it belongs to. */
class Change {
    private long testId;

    void setTestId(long testId) {
        this.testId = testId;
    }

    // what the view tree reports once the change shows: its test
    Object getTarget() {
        return testId;
    }

    /**
     * The class name followed directly by the test id, e.g. Component42.
     */
    String describe() {
        return getClass().getSimpleName() + testId;
    }
}
