package com.apptimize;

import android.app.Activity;

/** The activity lifecycle as ViewTracker hears it. */
class ResultCallback implements ActivityCallbacks {
    final ViewTracker this$0;

    ResultCallback(ViewTracker this$0, Object unused) {
        this.this$0 = this$0;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this$0.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this$0.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this$0.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
