/*
 * Passes each activity received through onActivity to the load listener held by the wrapped
 * callback, which shows it.
 */
package com.apptimize;

import android.app.Activity;

class ActivityEventForwarder implements ActivityListener
{
    final LoadListenerCallback callback;
    
    ActivityEventForwarder(final LoadListenerCallback callback) {
        super();
        this.callback = callback;
    }
    
    @Override
    public void onActivity(final Activity activity) {
        this.callback.loadListener.showActivity(activity);
    }
}
