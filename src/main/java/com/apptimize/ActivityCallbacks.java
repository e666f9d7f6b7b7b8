/*
 * One callback per activity lifecycle stage, each given the activity; an implementer may leave the
 * stages it ignores empty.
 */
package com.apptimize;

import android.app.Activity;

interface ActivityCallbacks {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity);

    void onActivityDestroyed(Activity activity);
}
