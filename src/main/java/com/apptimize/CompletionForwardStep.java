package com.apptimize;

/** After a snapshot is loaded from the cache: tells the listeners that the tests changed, then completes. */
class CompletionForwardStep extends Callback {
    final ConfigSyncManager syncManager;
    final Callback completionCallback;

    CompletionForwardStep(ConfigSyncManager syncManager, Callback completionCallback) {
        this.syncManager = syncManager;
        this.completionCallback = completionCallback;
    }

    @Override
    public void onSuccess() {
        // Listeners hear of the change before the chain completes; on failure they are not told.
        syncManager.notifyTests();
        completionCallback.onSuccess();
    }

    @Override
    public void onFailure() {
        completionCallback.onFailure();
    }
}
