package com.apptimize;

import android.app.Activity;
import android.view.View;

/** A resumed Activity that is tracked gets its binding, listeners and component list; either way the dashboard side is told that the screen changed (attaching the listeners tells it). */
class ResumeTask extends BaseTask {
    final ViewTracker viewTracker;
    final Activity activity;

    ResumeTask(ViewTracker viewTracker, Activity activity) {
        this.viewTracker = viewTracker;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Untracked activities flush directly so the dashboard side still hears of the change. For
        // tracked ones, attaching the listeners tells it.
        if (viewTracker.shouldTrack(activity)) {
            View root = activity.getWindow().getDecorView();
            viewTracker.attachListeners(viewTracker.getOrCreateActivityView(activity), root);
            viewTracker.getActivityBindings(activity);
        } else {
            viewTracker.flush();
        }
    }
}
