package com.apptimize;

import java.util.concurrent.CountDownLatch;

/** Runs on the main thread to show that it answers. */
class ProbeTask extends BaseTask {
    final PollingThread pollingThread;
    final CountDownLatch done = new CountDownLatch(1);

    ProbeTask(PollingThread pollingThread) {
        this.pollingThread = pollingThread;
    }

    @Override
    public void run() {
        // A thread waiting on done learns that the main thread has reached this task.
        done.countDown();
    }
}
