/*
 * Forwards fragment lifecycle steps to the ViewTracker: activity creation registers the fragment
 * with its activity, a created view is laid out, pause detaches the fragment and destroy removes
 * it; resume does nothing.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/** The fragment lifecycle as ViewTracker hears it. */
class FragmentLifecycleListener implements LifecycleCallback {
    final ViewTracker viewTracker;

    FragmentLifecycleListener(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onActivityCreated(Object fragment, Activity activity) {
        viewTracker.putVisibility(fragment, activity);
    }

    @Override
    public void onResumed(Object fragment) {
    }

    @Override
    public void onPaused(Object fragment) {
        // Android pauses a fragment before destroying it, so it is detached here before its
        // removal.
        viewTracker.onObjectDetached(fragment);
    }

    @Override
    public void onDestroyed(Object fragment) {
        viewTracker.onObjectRemoved(fragment);
    }

    @Override
    public void onViewCreated(Object fragment, View view) {
        viewTracker.onObjectLayout(fragment, view, null);
    }
}
