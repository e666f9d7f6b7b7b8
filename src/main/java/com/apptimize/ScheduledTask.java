/*
 * Wraps a task so that running it hands the task to the dispatcher's runWithThreadTracking instead
 * of running it directly.
 */
package com.apptimize;

class ScheduledTask extends BaseTask {
    public static boolean toggleFlag;
    final ActivityDispatcher dispatcher;
    final BaseTask task;

    ScheduledTask(ActivityDispatcher dispatcher, BaseTask task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        dispatcher.runWithThreadTracking(task);
    }
}
