package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleMonitor implements ActivityLifecycleSource, Application.ActivityLifecycleCallbacks {
    private static final String logTag = ActivityLifecycleMonitor.class.getSimpleName();

    private LifecycleHooks delegate;
    private List<ActivityCallbacks> pendingEvents;

    ActivityLifecycleMonitor(Application application, LifecycleHooks delegate) {
        this.delegate = delegate;
        this.pendingEvents = new CopyOnWriteArrayList<ActivityCallbacks>();
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void addActivityCallbacks(ActivityCallbacks callbacks) {
        pendingEvents.add(callbacks);
    }

    @Override
    public void addLifecycleCallback(LifecycleCallback callback) {
        if (delegate != null) {
            delegate.addListener(callback);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityCallbacks callbacks : pendingEvents) {
            callbacks.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityCallbacks callbacks : pendingEvents) {
            callbacks.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityCallbacks callbacks : pendingEvents) {
            callbacks.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityCallbacks callbacks : pendingEvents) {
            callbacks.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityCallbacks callbacks : pendingEvents) {
            callbacks.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityCallbacks callbacks : pendingEvents) {
            callbacks.onActivitySaveInstanceState(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityCallbacks callbacks : pendingEvents) {
            callbacks.onActivityDestroyed(activity);
        }
    }
}
