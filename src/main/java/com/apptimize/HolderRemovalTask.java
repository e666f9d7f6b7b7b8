package com.apptimize;

/** A removed view holder: the dashboard side is told that the screen changed. */
class HolderRemovalTask extends BaseTask {
    final ViewTracker viewTracker;
    final ValueHolder holder;

    HolderRemovalTask(ViewTracker viewTracker, ValueHolder holder) {
        this.viewTracker = viewTracker;
        this.holder = holder;
    }

    @Override
    public void run() {
        // Removal is handled by a flush, the same way as a layout change.
        viewTracker.flush();
    }
}
