/*
 * Binds the base's self type to FragmentTarget, so its fluent setters return this class.
 */
package com.apptimize;

class FragmentTarget extends FragmentTargetBase<FragmentTarget> {

    protected FragmentTarget(EventType type) {
        super(type);
    }

    @Override
    protected FragmentTarget self() {
        return this;
    }
}
