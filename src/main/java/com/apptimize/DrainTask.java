/*
 * A task that, when run, asks the activity dispatcher to drain the given activity.
 */
package com.apptimize;

import android.app.Activity;

class DrainTask extends BaseTask {
    final ActivityDispatcher dispatcher;
    final Activity activity;

    DrainTask(ActivityDispatcher dispatcher, Activity activity) {
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void run() {
        dispatcher.drainActivity(activity);
    }
}
