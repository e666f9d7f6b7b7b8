/*
 * Runs a task on the library thread and blocks until it finishes.
 */
package com.apptimize;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** Runs a task on the library's thread and waits for it. */
class TaskRunner {
    static final String logTag = TaskRunner.class.getSimpleName();

    static void runAndWait(Runnable task) {
        // On the library thread the task runs inline, because waiting there for the single-thread
        // executor would block it forever.
        if (Thread.currentThread() == Threads.libraryThread) {
            task.run();
            return;
        }
        Future<?> future = Threads.dispatchExecutor.submit(task);
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Logger.logError(logTag, "", e.getCause());
        }
    }
}
