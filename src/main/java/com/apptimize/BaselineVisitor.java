package com.apptimize;

/** Walks the metadata for the baseline (winner) states of every targeted test. */
class BaselineVisitor extends ConfigVisitor {
    BaselineVisitor(BaselineBuilder builder) {
        // Only the builder is passed in; the other two slots are null.
        super(null, null, builder);
    }
}
