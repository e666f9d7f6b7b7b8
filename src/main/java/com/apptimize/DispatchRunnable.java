/*
 * Running it does not run the wrapped task; it posts that task to MainThreadPoster under
 * AppInfo.logTag.
 */
package com.apptimize;

final class DispatchRunnable implements Runnable {
    final BaseTask runnable;

    DispatchRunnable(BaseTask runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        MainThreadPoster.post(AppInfo.logTag, runnable);
    }
}
