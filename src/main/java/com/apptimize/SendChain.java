/*
 * One step of a chain that hands the metadata to each observer's onStart in turn, moving to the
 * next observer when the current one reports success.
 */
package com.apptimize;

/** One step of the synchronous observer chain: hands the metadata to the head observer's onStart. */
final class SendChain extends Callback {
    final PreprocessorChain<ChangeListener> observers;
    final Callback completionCallback;
    final LoadRequest metaData;

    SendChain(PreprocessorChain<ChangeListener> observers, Callback completionCallback, LoadRequest metaData) {
        this.observers = observers;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void onSuccess() {
        // The end of the chain: every observer has succeeded, so the completion callback hears
        // success.
        if (observers == null) {
            completionCallback.onSuccess();
        } else {
            // The next step carries the tail, so each observer runs only after the one before it
            // reports success.
            observers.head().onStart(metaData, ConfigSyncManager.createSendChain(metaData, observers.tail(), completionCallback));
        }
    }

    @Override
    public void onFailure() {
        // A failure at any step skips the remaining observers and goes straight to the completion
        // callback.
        completionCallback.onFailure();
    }
}
