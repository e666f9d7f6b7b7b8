/*
 * Runs a task on the caller's thread and logs anything it throws instead of passing it on.
 */
package com.apptimize;

class SafeRunner {
    static void run(String tag, Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            Logger.logError(tag, String.valueOf(task), t);
        }
    }
}
