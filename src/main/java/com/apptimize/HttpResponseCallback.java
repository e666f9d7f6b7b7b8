/*
 * Receives the outcome of one JSON request and reports it to a MetadataFetcher. Every callback
 * records the response, or a failure for onError, then stores its FetchStatus in the shared
 * reference. It then calls the matching fetcher handler, passing urlsHash only to handleResponse,
 * and always ends with finishRequest. The status is written before the handler runs.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

class HttpResponseCallback implements RequestCallback<JSONObject> {

    final MetadataFetcher fetcher;
    /**
     * Shared with whoever created this callback, who can read the last outcome from it.
     */
    final AtomicReference<FetchStatus> status;
    final String urlsHash;

    HttpResponseCallback(MetadataFetcher fetcher, AtomicReference<FetchStatus> status, String urlsHash) {
        this.fetcher = fetcher;
        this.status = status;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onSuccess(JSONObject result, HttpURLConnection httpUrlConnection) {
        fetcher.recordResponse();
        status.set(FetchStatus.SUCCESS);
        fetcher.handleResponse(result, httpUrlConnection, urlsHash);
        fetcher.finishRequest();
    }

    @Override
    public void onError(HttpURLConnection httpUrlConnection) {
        fetcher.recordFailure();
        status.set(FetchStatus.ERROR);
        fetcher.handleErrorResponse(httpUrlConnection);
        fetcher.finishRequest();
    }

    @Override
    public void onCancelled() {
        fetcher.recordResponse();
        status.set(FetchStatus.CANCELLED);
        fetcher.handleCancelled();
        fetcher.finishRequest();
    }

    @Override
    public void onFinished() {
        fetcher.recordResponse();
        status.set(FetchStatus.FINISHED);
        fetcher.handleFinished();
        fetcher.finishRequest();
    }

}
