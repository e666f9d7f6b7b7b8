/*
 * Counts down one latch while holding the queue's sink monitor, so the release cannot interleave
 * with other code locking that sink.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class ReleaseLatchTask extends BaseTask {
    final CountDownLatch latch;
    final EventQueue queue;

    ReleaseLatchTask(EventQueue eventQueue, CountDownLatch countDownLatch) {
        queue = eventQueue;
        latch = countDownLatch;
    }

    @Override
    public void run() {
        synchronized (queue.sink) {
            latch.countDown();
        }
    }
}
