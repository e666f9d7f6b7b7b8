/*
 * Callback for one keyed value: told when it loads, asked whether it was cleared.
 */
package com.apptimize;

import org.json.JSONException;

public interface ValueCallback<T> {
    String getKey();

    void onLoaded(T value) throws JSONException;

    boolean isCleared();

    Object getValue() throws JSONException;
}
