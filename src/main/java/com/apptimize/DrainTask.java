package com.apptimize;

import android.app.Activity;

class DrainTask extends BaseTask {
    final ActivityDispatcher this$0;
    final Activity val$activity;

    DrainTask(ActivityDispatcher this$0, Activity activity) {
        this.this$0 = this$0;
        this.val$activity = activity;
    }

    @Override
    public void run() {
        this$0.drainActivity(val$activity);
    }
}
