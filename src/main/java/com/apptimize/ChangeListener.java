/*
 * Declares start and stop hooks, each given a load request and a callback.
 */
package com.apptimize;

public interface ChangeListener {
    void onStart(LoadRequest loadRequest, Callback callback);
    void onStop(LoadRequest loadRequest, Callback callback);
}
