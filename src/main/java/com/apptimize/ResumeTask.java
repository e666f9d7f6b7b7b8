package com.apptimize;

/** After an Activity resumed, the dashboard side is told that the screen changed. */
class ResumeTask extends BaseTask {
    final ViewTracker viewTracker;

    ResumeTask(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void run() {
        viewTracker.flush();
    }
}
