package com.apptimize;

import android.app.Activity;

class ShowActivityListener implements ActivityListener
{
    final LoadListener outer;
    
    ShowActivityListener(final LoadListener loadListener) {
        super();
        this.outer = loadListener;
    }
    
    @Override
    public void onActivity(final Activity activity) {
        this.outer.showActivity(activity);
    }
}
