package com.apptimize;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends the library's requests to the server over HttpURLConnection. */
class ApiClient implements HttpRequestFactory {
    private static final String TAG = ApiClient.class.getSimpleName();

    @Override
    public HttpRequest createRequest(URI uri, ResultListener listener, List<Pair<String, String>> params) {
        return new HttpRequest(uri, listener, params);
    }

    /** GETs the url (POSTs the body when there is one) and hands its JSON answer to the callback. */
    void submit(String url, String body, RequestCallback<JSONObject> callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // body must not be null. Empty means a GET; any other body is sent as UTF-8, making
            // the request a POST.
            if (!body.isEmpty()) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // 304 is not an error: the callback just hears it finished, with no JSON.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                callback.onFinished();
            } else if (code / 100 != 2) {
                callback.onError(connection);
            } else {
                String text;
                try (InputStream in = connection.getInputStream()) {
                    text = new String(CryptoUtils.readAll(in), StandardCharsets.UTF_8);
                }
                callback.onSuccess(new JSONObject(text), connection);
            }
        } catch (IOException | JSONException e) {
            Logger.logError(TAG, url, e);
            callback.onError(connection);
        }
    }

    /** GETs the url and hands its JSON answer to the callback. */
    void fetch(String url, RequestCallback<JSONObject> callback) {
        submit(url, "", callback);
    }

    /** Asks the dashboard server for the app's config for a pairing request. */
    void fetch(String appName, String appToken, String clientKey, RequestCallback<JSONObject> callback) {
        submit(ServerConfig.getServer() + appToken, "", callback);
    }
}
