/*
 * Registers an ActivityLifecycleForwarder for itself with the lifecycle source as it is built, and
 * keeps activities from handleCreated until handleDestroyed. The set is backed by a WeakHashMap,
 * so a collected activity also drops out; both handlers lock the tracker.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

// Keeps the app's live activities, as the activity lifecycle callbacks report them.
class ActivityTracker {
    final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    ActivityTracker(ActivityLifecycleSource lifecycle) {
        lifecycle.addActivityCallbacks(new ActivityLifecycleForwarder(this));
    }

    final synchronized void handleCreated(Activity activity) {
        activities.add(activity);
    }

    final synchronized void handleDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
