/*
 * Reports how one HTTP request ended, with the connection passed on success or error.
 */
package com.apptimize;

import java.net.HttpURLConnection;

/** How one HTTP request ended. */
interface RequestCallback<T> {
    void onSuccess(T result, HttpURLConnection connection);

    void onError(HttpURLConnection connection);

    void onCancelled();

    void onFinished();
}
