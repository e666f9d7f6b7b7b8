/*
 * Builds GapEvent objects of type GAP; create makes one from a fresh factory and leaves its times
 * to the setters.
 */
package com.apptimize;

class GapEventFactory extends TimedBuilder<GapEventFactory> {
    GapEventFactory() {
        super(EventType.GAP);
    }

    static GapEvent create() {
        return new GapEventFactory().build();
    }

    @Override
    protected GapEventFactory self() { return this; }

    @Override
    public GapEvent build() { return new GapEvent(this); }
}
