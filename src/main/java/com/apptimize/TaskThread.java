package com.apptimize;

/** A named thread that runs one task. */
class TaskThread extends Thread {
    /**
     * Runs the task when started, under the given name.
     */
    TaskThread(Runnable task, String name) {
        super(task, name);
    }
}
