package com.apptimize;

/** Completes a fetch once the sync part has taken (or refused) the fetched metadata. */
class ResponseCallback extends Callback {
    final ApiResponseTask task;

    ResponseCallback(ApiResponseTask task) {
        this.task = task;
    }

    /**
     * Both outcomes end the fetch: success completes it with true, failure with false.
     */
    @Override
    public void onSuccess() {
        task.fetcher.complete(true);
    }

    @Override
    public void onFailure() {
        task.fetcher.complete(false);
    }
}
