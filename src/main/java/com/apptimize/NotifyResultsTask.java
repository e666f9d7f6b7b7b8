/*
 * Posts a DeliverResultsTask wrapping this task through MainThreadPoster, so listener delivery
 * happens in that posted task rather than here.
 */
package com.apptimize;

class NotifyResultsTask extends BaseTask {
    final ConfigSource newResults;
    final ConfigSyncManager syncManager;

    NotifyResultsTask(ConfigSyncManager configSyncManager, ConfigSource configSource) {
        syncManager = configSyncManager;
        newResults = configSource;
    }

    @Override
    public void run() {
        MainThreadPoster.post(ConfigSyncManager.logTag, new DeliverResultsTask(this));
    }
}
