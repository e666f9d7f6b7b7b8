package com.apptimize;

/** Completion of a single image fetch that nothing waits for. */
class UriCallback extends Callback {
    /**
     * Both outcomes are ignored; a failed fetch is dropped.
     */
    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure() {
    }
}
