/*
 * Forwards only the resumed, paused and stopped stages, unchanged, to the tracker it was built
 * with; the created, started, save-state and destroyed callbacks do nothing. It keeps no state of
 * its own beyond that tracker.
 */
package com.apptimize;

import android.app.Activity;

/** The activity lifecycle as ViewTracker hears it. */
class ActivityLifecycleListener implements ActivityCallbacks {
    final ViewTracker viewTracker;

    ActivityLifecycleListener(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        viewTracker.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        viewTracker.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        viewTracker.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
