/*
 * Runs the wrapped task through SafeRunner, tagged with TaskDispatcher's log tag.
 */
package com.apptimize;

class DispatchTask extends BaseTask {
    final TaskDispatcher dispatcher;
    final BaseTask task;

    DispatchTask(TaskDispatcher dispatcher, BaseTask task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        SafeRunner.run(TaskDispatcher.logTag, task);
    }
}
