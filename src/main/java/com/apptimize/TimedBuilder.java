/*
 * Collects start and end times for a TimedEvent through setters that return self() so calls chain.
 */
package com.apptimize;

public abstract class TimedBuilder<T extends TimedBuilder<T>> extends EventBuilder<T, TimedEvent> {

    /**
     * Both times stay 0 until their setters are called, because long fields default to zero.
     */
    long startTime;

    long endTime;

    public TimedBuilder(EventType type) {
        super(type);
    }

    public T setStartTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    public T setEndTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    @Override
    public TimedEvent build() {
        return new TimedEvent(this);
    }
}
