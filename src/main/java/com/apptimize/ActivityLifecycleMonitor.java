/*
 * Receives the platform's activity lifecycle callbacks for a whole application and passes each one
 * on, in registration order, to every registered ActivityCallbacks listener. The constructor
 * registers the monitor with the application, so events start arriving as soon as it is built.
 * Listeners added later only see events from then on. Lifecycle listeners are not stored here but
 * are handed straight to the hooks delegate.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleMonitor implements ActivityLifecycleSource, Application.ActivityLifecycleCallbacks {
    private static final String logTag = ActivityLifecycleMonitor.class.getSimpleName();

    private LifecycleHooks delegate;
    private List<ActivityCallbacks> activityCallbacks;

    ActivityLifecycleMonitor(Application application, LifecycleHooks delegate) {
        this.delegate = delegate;
        // Copy-on-write list: a listener added while a callback loop is running does not disturb
        // that loop, which keeps iterating the snapshot taken when it began.
        this.activityCallbacks = new CopyOnWriteArrayList<ActivityCallbacks>();
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void addActivityCallbacks(ActivityCallbacks callbacks) {
        activityCallbacks.add(callbacks);
    }

    @Override
    public void addLifecycleCallback(LifecycleCallback callback) {
        // With no delegate the callback is dropped without notice.
        if (delegate != null) {
            delegate.addListener(callback);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityCallbacks callbacks : activityCallbacks) {
            callbacks.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityCallbacks callbacks : activityCallbacks) {
            callbacks.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityCallbacks callbacks : activityCallbacks) {
            callbacks.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityCallbacks callbacks : activityCallbacks) {
            callbacks.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityCallbacks callbacks : activityCallbacks) {
            callbacks.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // The outgoing Bundle is not passed on, so listeners cannot write saved state through this
        // path.
        for (ActivityCallbacks callbacks : activityCallbacks) {
            callbacks.onActivitySaveInstanceState(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityCallbacks callbacks : activityCallbacks) {
            callbacks.onActivityDestroyed(activity);
        }
    }
}
