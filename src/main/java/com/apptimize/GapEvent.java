package com.apptimize;

/** Marks a span of time in which the event times went back. */
class GapEvent extends TimedEvent {
    GapEvent(GapEventFactory builder) {
        super(builder);
    }

    /**
     * Setters return this, so start and end can be chained after create().
     */
    GapEvent setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    GapEvent setEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }
}
