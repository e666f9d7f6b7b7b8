/*
 * Runs an activity listener against one activity, bracketed by start and end calls to
 * LogWriter.taskObserver when one is set.
 */
package com.apptimize;

import android.app.Activity;

class RunTaskOnActivityTask extends BaseTask {
    final Activity expectedActivity;
    final ActivityListener taskToRun;
    final ActivityDispatcher dispatcher;

    RunTaskOnActivityTask(ActivityDispatcher activityDispatcher, ActivityListener task, Activity activity) {
        dispatcher = activityDispatcher;
        taskToRun = task;
        expectedActivity = activity;
    }

    @Override
    public void run() {
        try {
            if (LogWriter.taskObserver != null) {
                LogWriter.taskObserver.onTaskStart(taskToRun);
            }
            taskToRun.onActivity(expectedActivity);
        } finally {
            // In finally so onTaskEnd runs even if onActivity throws; the observer is read again
            // here, apart from the read before onTaskStart.
            if (LogWriter.taskObserver != null) {
                LogWriter.taskObserver.onTaskEnd();
            }
        }
    }
}
