package com.apptimize;

import android.app.Activity;
import android.view.View;

/** A laid-out view holder's binding, made on the current activity, is attached to its view. */
class HolderLayoutTask implements ActivityListener {
    final ViewTracker viewTracker;
    final ValueHolder holder;
    final View view;

    HolderLayoutTask(ViewTracker viewTracker, ValueHolder holder, View view) {
        this.viewTracker = viewTracker;
        this.holder = holder;
        this.view = view;
    }

    @Override
    public void onActivity(Activity activity) {
        // The view is created and wired before its bindings are fetched, on the activity given at
        // run time.
        viewTracker.attachListeners(viewTracker.getOrCreateView(activity, holder, view), view);
        viewTracker.getViewBindings(activity, holder);
    }
}
