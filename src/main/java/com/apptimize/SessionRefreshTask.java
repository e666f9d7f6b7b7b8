/*
 * When run, calls the queue's ensureHandlerThread and then loadStoredState, in that order.
 */
package com.apptimize;

class SessionRefreshTask extends BaseTask {
    final EventQueue queue;

    SessionRefreshTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        this.queue.ensureHandlerThread();
        this.queue.loadStoredState();
    }
}
