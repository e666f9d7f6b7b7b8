package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/** Runs tasks on the app's main thread. */
class MainThreadPoster {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** Runs the task on the main thread (now, when called there); a failure is logged under the tag. */
    static void post(final String tag, final BaseTask task) {
        // Only RuntimeExceptions are caught; an Error still reaches the thread.
        Runnable safe = new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Logger.logError(tag, "", e);
                }
            }
        };
        if (AppInfo.isMainThread()) {
            safe.run();
        } else {
            // Off the main thread the task is queued and post returns at once.
            handler.post(safe);
        }
    }
}
