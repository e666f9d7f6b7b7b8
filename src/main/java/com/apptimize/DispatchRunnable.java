package com.apptimize;

final class DispatchRunnable implements Runnable {
    final SafeRunnable runnable;

    DispatchRunnable(SafeRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        MainThreadPoster.post(AppInfo.logTag, runnable);
    }
}
