/*
 * Builder for OverflowEvent with type OVERFLOW. create() returns an event whose count stays 0
 * until setEventCount is called.
 */
package com.apptimize;

class OverflowEventFactory extends BaseBuilder<OverflowEventFactory> {
    OverflowEventFactory() {
        super(EventType.OVERFLOW);
    }

    static OverflowEvent create() {
        return new OverflowEventFactory().build();
    }

    @Override
    protected OverflowEventFactory self() { return this; }

    @Override
    public OverflowEvent build() { return new OverflowEvent(this); }
}
