/*
 * Waits up to one second for a latch, then clears the queue's drainLatch only if it still holds
 * that latch.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class AwaitLatchTask extends BaseTask {
    final CountDownLatch latch;
    final EventQueue queue;

    AwaitLatchTask(EventQueue eventQueue, CountDownLatch countDownLatch) {
        queue = eventQueue;
        latch = countDownLatch;
    }

    @Override
    public void run() {
        try {
            queue.ensureHandlerThread();
            latch.await(1L, TimeUnit.SECONDS);
            // Runs even after a timeout; an interrupt skips it and re-sets the thread's interrupt
            // flag.
            queue.drainLatch.compareAndSet(latch, null);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        }
    }
}
