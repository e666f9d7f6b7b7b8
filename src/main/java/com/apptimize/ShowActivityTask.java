/*
 * Asks the load listener to show the activity passed to the constructor when the task runs.
 */
package com.apptimize;

import android.app.Activity;

class ShowActivityTask extends BaseTask {
    final Activity activity;
    final LoadListener loadListener;

    ShowActivityTask(LoadListener listener, Activity targetActivity) {
        loadListener = listener;
        activity = targetActivity;
    }

    @Override
    public void run() {
        loadListener.showActivity(activity);
    }
}
