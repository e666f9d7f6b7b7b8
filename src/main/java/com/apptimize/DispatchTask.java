package com.apptimize;

class DispatchTask extends BaseTask {
    final TaskDispatcher this$0;
    final BaseTask val$task;

    DispatchTask(TaskDispatcher this$0, BaseTask task) {
        this.this$0 = this$0;
        this.val$task = task;
    }

    @Override
    public void run() {
        SafeRunner.run(TaskDispatcher.logTag, val$task);
    }
}
