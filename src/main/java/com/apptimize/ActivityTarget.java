/*
 * Binds the base's self type to ActivityTarget, so its fluent setters return this class.
 */
package com.apptimize;

class ActivityTarget extends ActivityTargetBase<ActivityTarget> {

    protected ActivityTarget(EventType type) {
        super(type);
    }

    @Override
    protected ActivityTarget self() {
        return this;
    }
}
