package com.apptimize;

/** What a ConfigVisitor does at the tests and states it reaches; false stops it going further down. */
abstract class NodeHandler {
    /**
     * Both visits default to true, so a subclass overrides only the ones it needs.
     */
    boolean visit(ApptimizeTest test) {
        return true;
    }

    boolean visit(DebugFlags state) {
        return true;
    }
}
