package com.apptimize;

/** Runs tasks on the library's background thread. */
class BackgroundQueue {
    static void post(BaseTask task) {
        // The submit result is dropped; nothing here waits on the task.
        Threads.background.submit(task);
    }
}
