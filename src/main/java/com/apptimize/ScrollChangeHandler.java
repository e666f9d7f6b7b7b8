package com.apptimize;

import android.view.ViewTreeObserver;

/** A scroll in a tracked view tree tells the dashboard side that the screen changed. */
class ScrollChangeHandler implements ViewTreeObserver.OnScrollChangedListener {
    final ViewTracker viewTracker;

    ScrollChangeHandler(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onScrollChanged() {
        // Called on each scroll in the tree, so flush may run many times during one gesture.
        viewTracker.flush();
    }
}
