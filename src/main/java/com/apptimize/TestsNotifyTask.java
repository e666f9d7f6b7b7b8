/*
 * Posts a FlushListenersTask wrapping this task through MainThreadPoster under the
 * ConfigSyncManager log tag, instead of flushing listeners directly.
 */
package com.apptimize;

class TestsNotifyTask extends BaseTask {
    final ConfigSyncManager manager;

    TestsNotifyTask(ConfigSyncManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        MainThreadPoster.post(ConfigSyncManager.logTag, new FlushListenersTask(this));
    }
}
