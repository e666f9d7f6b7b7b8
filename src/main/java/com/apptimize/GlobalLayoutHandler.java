package com.apptimize;

import android.view.ViewTreeObserver;

/** A layout of a tracked view tree tells the dashboard side that the screen changed. */
class GlobalLayoutHandler implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewTracker viewTracker;

    GlobalLayoutHandler(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onGlobalLayout() {
        // Runs on every layout pass of the tree, so flush must stay cheap.
        viewTracker.flush();
    }
}
