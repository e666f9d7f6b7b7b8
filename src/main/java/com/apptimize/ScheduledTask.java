package com.apptimize;

class ScheduledTask extends BaseTask {
    public static boolean toggleFlag;
    final ActivityDispatcher this$0;
    final BaseTask val$task;

    ScheduledTask(ActivityDispatcher this$0, BaseTask task) {
        this.this$0 = this$0;
        this.val$task = task;
    }

    @Override
    public void run() {
        this$0.runWithThreadTracking(val$task);
    }
}
