package com.apptimize;

import java.util.concurrent.CountDownLatch;

/** Runs on the main thread to show that it answers. */
class ProbeTask extends BaseTask {
    final PollingThread this$0;
    final CountDownLatch done = new CountDownLatch(1);

    ProbeTask(PollingThread this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        done.countDown();
    }
}
