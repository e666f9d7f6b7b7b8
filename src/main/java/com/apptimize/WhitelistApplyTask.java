/*
 * When run, calls ensureHandlerThread on the queue, then releaseDeferred with the given whitelist
 * set.
 */
package com.apptimize;

import java.util.Set;

class WhitelistApplyTask extends BaseTask {
    final EventQueue queue;
    final Set whitelist;

    WhitelistApplyTask(EventQueue queue, Set whitelist) {
        this.queue = queue;
        this.whitelist = whitelist;
    }

    @Override
    public void run() {
        this.queue.ensureHandlerThread();
        this.queue.releaseDeferred(this.whitelist);
    }
}
