package com.apptimize;

import android.app.Activity;
import android.view.View;

/** The fragment lifecycle as ViewTracker hears it. */
class PreviewCallback implements LifecycleCallback {
    final ViewTracker this$0;

    PreviewCallback(ViewTracker this$0, Object unused) {
        this.this$0 = this$0;
    }

    @Override
    public void onActivityCreated(Object fragment, Activity activity) {
        this$0.putVisibility(fragment, activity);
    }

    @Override
    public void onResumed(Object fragment) {
    }

    @Override
    public void onPaused(Object fragment) {
        this$0.onObjectDetached(fragment);
    }

    @Override
    public void onDestroyed(Object fragment) {
        this$0.onObjectRemoved(fragment);
    }

    @Override
    public void onViewCreated(Object fragment, View view) {
        this$0.onObjectLayout(fragment, view, null);
    }
}
