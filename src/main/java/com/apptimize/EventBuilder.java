/*
 * Base of fluent event builders: T is the concrete builder type, so setSource can return it
 * through self() for chaining before build().
 */
package com.apptimize;

public abstract class EventBuilder<T extends EventBuilder<T, E>, E extends BaseEvent> {
    final EventType type;
    EventSource source;

    public EventBuilder(EventType type) {
        this.type = type;
    }

    public T setSource(EventSource source) {
        this.source = source;
        return self();
    }

    protected abstract T self();

    public abstract E build();
}
