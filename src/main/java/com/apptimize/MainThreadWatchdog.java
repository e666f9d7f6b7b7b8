package com.apptimize;

/** Checks at start-up that the app's main thread answers, and logs what it is doing when it doesn't. */
class MainThreadWatchdog {
    static final String TAG = MainThreadWatchdog.class.getSimpleName();
    static final long probeTimeout = 2000L;
    private PollingThread thread;

    synchronized void start(int delayMs) {
        // Only the first start makes a thread; later calls, even with another delay, do nothing.
        if (thread == null) {
            thread = new PollingThread(this, delayMs, null);
            // Daemon, so the watchdog never keeps the process alive.
            thread.setDaemon(true);
            thread.start();
        }
    }
}
