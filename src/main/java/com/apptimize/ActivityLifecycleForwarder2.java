package com.apptimize;

import android.app.Activity;

class ActivityLifecycleForwarder2 implements ActivityListener
{
    final LoadListener outer;
    
    ActivityLifecycleForwarder2(final LoadListener loadListener) {
        super();
        this.outer = loadListener;
    }
    
    @Override
    public void onActivity(final Activity activity) {
        this.outer.showActivity(activity);
    }
}
