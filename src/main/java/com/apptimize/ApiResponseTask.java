/*
 * Processes a parsed metadata response on a background task. An optional response handler sees the
 * JSON first and can abort the fetch. Otherwise the JSON becomes MetaData using the fetcher's
 * config. That MetaData goes to the uploader together with the URL hash and a header read from the
 * connection. Every failure path ends in fetcher.complete(false), while the success path hands a
 * ResponseCallback wrapping this task to the uploader instead of completing here.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ApiResponseTask extends BaseTask {
    final MetadataFetcher fetcher;
    final JSONObject response;
    final HttpURLConnection connection;
    final String urlsHash;
    /**
     * Built once at class load: index 2 is the header name looked up on the connection, index 0 is
     * the debug message and indexes 1 and 3 are error messages.
     */
    private static final String[] messages = {decode(""), decode(""), decode(""), decode("")};

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        // Each char is XORed with the key chosen by i mod 5, so applying decode twice gives back
        // the input; the result is interned so equal strings share one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ApiResponseTask(MetadataFetcher fetcher, JSONObject response, HttpURLConnection connection, String urlsHash) {
        this.fetcher = fetcher;
        this.response = response;
        this.connection = connection;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {
        try {
            if (this.fetcher.responseHandler != null) {
                this.fetcher.responseHandler.handle(this.response);
                // The failed state is checked right after handle, so a handler that rejects the
                // response stops parsing and reports an unsuccessful fetch.
                if (this.fetcher.responseHandler.isFailed()) {
                    this.fetcher.complete(false);
                    return;
                }
            }
            MetaData metaData = MetaData.fromJson(this.response, this.fetcher.config);
            // getHeaderField returns null when the response lacks this header; the value is passed
            // on unchanged either way.
            String headerField = this.connection.getHeaderField(messages[2]);
            Logger.logImportantDebug(MetadataFetcher.TAG, messages[0]);
            // ResponseCallback receives this task, giving the uploader's callback access to the
            // fetcher and the stored fields.
            this.fetcher.uploader.trackEventWithCallback(metaData, this.urlsHash, headerField, new ResponseCallback(this));
            return;
        } catch (JSONException e) {
            Logger.logError(MetadataFetcher.TAG, messages[3], e);
            this.fetcher.complete(false);
            return;
        } catch (ApiException e) {
            Logger.logError(MetadataFetcher.TAG, messages[1], e);
            this.fetcher.complete(false);
        }
    }
}
