/*
 * Task that calls the view tracker's refresh on whichever thread runs it.
 */
package com.apptimize;

class ShowPageTask extends BaseTask {
    final ViewTracker viewTracker;

    ShowPageTask(ViewTracker viewTracker) {
        super();
        this.viewTracker = viewTracker;
    }

    @Override
    public void run() {
        this.viewTracker.refresh();
    }
}
