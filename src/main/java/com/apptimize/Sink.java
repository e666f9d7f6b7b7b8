package com.apptimize;

/** Where the view tree reports the changes that it applied: the dashboard side hears that the screen changed. */
class Sink {
    final ViewTracker viewTracker;

    Sink(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    /**
     * The applied change is ignored; every change leads to the same flush.
     */
    void accept(Object applied) {
        viewTracker.flush();
    }
}
