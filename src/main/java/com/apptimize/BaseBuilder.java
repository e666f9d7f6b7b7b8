/*
 * Event builder whose build step produces a BaseEvent constructed from the builder's own state.
 */
package com.apptimize;

public abstract class BaseBuilder<T extends BaseBuilder<T>> extends EventBuilder<T, BaseEvent> {
    public BaseBuilder(EventType type) {
        super(type);
    }

    @Override
    public BaseEvent build() {
        return new BaseEvent(this);
    }

}
