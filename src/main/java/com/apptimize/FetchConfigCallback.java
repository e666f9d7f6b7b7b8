package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/** The answer to a pairing request: the app's config once the dashboard has paired the session. */
class FetchConfigCallback implements RequestCallback<JSONObject> {
    final FetchConfigTask task;

    FetchConfigCallback(FetchConfigTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(JSONObject config, HttpURLConnection connection) {
        Logger.logDebug(PairingManager.logTag, config.toString());
        // Success only marks pairing as requested; the config itself is only logged.
        task.parent.manager.pairingRequested.set(true);
    }

    /**
     * Errors and cancellations leave the pairing flag unchanged.
     */
    @Override
    public void onError(HttpURLConnection connection) {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onFinished() {
    }
}
