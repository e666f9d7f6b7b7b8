/*
 * Debounces one task on a scheduled executor: each call to schedule cancels the pending run and
 * starts the delay again.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs its task once after a delay; scheduling again replaces the pending run. */
public class Scheduler {
    private final ScheduledExecutorService executor;
    private final BaseTask task;
    private ScheduledFuture<?> pending;

    Scheduler(ScheduledExecutorService executor, BaseTask task) {
        this.executor = executor;
        this.task = task;
    }

    public synchronized void schedule(long delayMs) {
        if (pending != null) {
            // Passing false lets a run that has already started finish; only a run that is still
            // waiting is dropped. For example, scheduling for 100 ms and then again 50 ms later
            // gives one run, 150 ms after the first call.
            pending.cancel(false);
        }
        pending = executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }
}
