/*
 * Sets the queue's deferring flag to true after calling ensureHandlerThread on it.
 */
package com.apptimize;

class MarkReadyTask extends BaseTask {
    final EventQueue queue;

    MarkReadyTask(EventQueue eventQueue) {
        queue = eventQueue;
    }

    @Override
    public void run() {
        queue.ensureHandlerThread();
        queue.deferring = true;
    }
}
