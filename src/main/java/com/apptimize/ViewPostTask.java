package com.apptimize;

class ViewPostTask extends BaseTask {
    final ActivityDispatcher this$0;
    final BaseTask val$task;

    ViewPostTask(ActivityDispatcher this$0, BaseTask task) {
        this.this$0 = this$0;
        this.val$task = task;
    }

    @Override
    public void run() {
        this$0.runWithThreadTracking(val$task);
    }
}
