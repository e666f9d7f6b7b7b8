/*
 * Receives a fragment's lifecycle steps, with the fragment typed as Object and its activity or
 * view where given.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

interface LifecycleCallback {
    void onActivityCreated(Object fragment, Activity activity);

    void onResumed(Object fragment);

    void onPaused(Object fragment);

    void onDestroyed(Object fragment);

    void onViewCreated(Object fragment, View view);
}
