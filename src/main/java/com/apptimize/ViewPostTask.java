/*
 * Wraps a task so that running it goes through the dispatcher's thread-tracking run instead of
 * calling the task directly.
 */
package com.apptimize;

class ViewPostTask extends BaseTask {
    final ActivityDispatcher dispatcher;
    final BaseTask task;

    ViewPostTask(ActivityDispatcher dispatcher, BaseTask task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        dispatcher.runWithThreadTracking(task);
    }
}
