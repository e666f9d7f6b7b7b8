package com.apptimize;

/**
 * The library's one runnable task type: every task that is posted to a thread, an executor
 * or the main thread extends it.
 */
public abstract class BaseTask implements Runnable {
    /**
     * Static, so one value is shared by every task type.
     */
    static boolean enabled;

    @Override
    public abstract void run();
}
