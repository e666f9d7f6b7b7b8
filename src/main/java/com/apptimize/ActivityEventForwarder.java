package com.apptimize;

import android.app.Activity;

class ActivityEventForwarder implements ActivityListener
{
    final LoadListenerCallback outer;
    
    ActivityEventForwarder(final LoadListenerCallback forwarder) {
        super();
        this.outer = forwarder;
    }
    
    @Override
    public void onActivity(final Activity activity) {
        this.outer.loadListener.showActivity(activity);
    }
}
