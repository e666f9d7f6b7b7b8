/*
 * Wraps another task and runs it inline, on whatever thread runs this one.
 */
package com.apptimize;

class ImmediateTask extends BaseTask {
    final ActivityDispatcher dispatcher;
    final BaseTask task;

    ImmediateTask(ActivityDispatcher dispatcher, BaseTask task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
