package com.apptimize;

class ImmediateTask extends BaseTask {
    final ActivityDispatcher this$0;
    final BaseTask val$task;

    ImmediateTask(ActivityDispatcher this$0, BaseTask task) {
        this.this$0 = this$0;
        this.val$task = task;
    }

    @Override
    public void run() {
        val$task.run();
    }
}
