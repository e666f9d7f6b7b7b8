/*
 * Forwards view layout and removal events, with their holder, to a ViewTracker, adding no logic of
 * its own.
 */
package com.apptimize;

import android.view.View;

class ObserverCallback {
    final ViewTracker viewTracker;

    ObserverCallback(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    void onViewLayout(ValueHolder holder, View view) {
        viewTracker.onViewLayout(holder, view);
    }

    void onViewRemoved(ValueHolder holder) {
        viewTracker.onViewRemoved(holder);
    }
}
