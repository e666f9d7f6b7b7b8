package com.apptimize;

/** Two handlers in turn; the second only when the first lets the walk go on. */
class CompositeHandler extends NodeHandler {
    private final NodeHandler first;
    private final NodeHandler second;

    CompositeHandler(NodeHandler first, NodeHandler second) {
        this.first = first;
        this.second = second;
    }

    @Override
    boolean visit(ApptimizeTest test) {
        // Short-circuit: a false from the first skips the second and is returned as false.
        return first.visit(test) && second.visit(test);
    }

    @Override
    boolean visit(DebugFlags state) {
        return first.visit(state) && second.visit(state);
    }
}
