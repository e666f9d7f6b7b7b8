package com.apptimize;

/** A named state of a DynamicRequest. */
class RuleEntry {
    private final NamedState state;

    RuleEntry(NamedState state) {
        this.state = state;
    }

    /**
     * The key by which RuleBuilder matches entries to the requested names.
     */
    String getName() {
        return state.getName();
    }

    NamedState getState() {
        return state;
    }
}
