package com.apptimize;

/** Where the view tree reports what it did: it reaches the ViewTracker. */
class Sink {
    final ViewTracker viewTracker;

    Sink(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }
}
