/*
 * Shows each activity passed to onActivity through the load listener given at construction.
 */
package com.apptimize;

import android.app.Activity;

class ShowActivityListener implements ActivityListener
{
    final LoadListener loadListener;
    
    ShowActivityListener(final LoadListener loadListener) {
        super();
        this.loadListener = loadListener;
    }
    
    @Override
    public void onActivity(final Activity activity) {
        this.loadListener.showActivity(activity);
    }
}
