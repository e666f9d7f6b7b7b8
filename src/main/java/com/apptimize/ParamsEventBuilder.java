/*
 * Collects a name and a parameter map for a ParamsEvent, with setters that return self() so calls
 * chain.
 */
package com.apptimize;

import java.util.Map;

public abstract class ParamsEventBuilder<T extends ParamsEventBuilder<T>> extends
        EventBuilder<T, ParamsEvent> {
    /**
     * Both fields stay null unless their setters run before build.
     */
    String name;

    Map<String, Object> params;

    public ParamsEventBuilder(EventType type) {
        super(type);
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    @Override
    public ParamsEvent build() {
        return new ParamsEvent(this);
    }
}
