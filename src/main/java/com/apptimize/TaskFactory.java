/*
 * Hands out timers, schedulers and task submissions, and reports time through a ServerClock that
 * setClock can replace. Clock reads and replacement are synchronized, so now and getBaseTime use
 * the latest clock that was set.
 */
package com.apptimize;

import java.util.Timer;
import java.util.concurrent.ExecutorService;

public class TaskFactory {
    private ServerClock clock = new ServerClock();

    public synchronized void setClock(ServerClock clock) {
        this.clock = clock;
    }

    public Timer createTimer() {
        return new Timer();
    }

    public synchronized long now() {
        return clock.now();
    }

    public synchronized long getBaseTime() {
        return clock.getBaseTime();
    }

    public PeriodicTimer createPeriodicTimer(BaseTask callback, Long initialOffset) {
        // The clock in use at this moment is passed in, so a later setClock does not affect timers
        // already created.
        return new PeriodicTimer(Threads.scheduler, callback, initialOffset, clock);
    }

    public Scheduler createScheduler(BaseTask callback) {
        return new Scheduler(Threads.scheduler, callback);
    }

    public void execute(ExecutorService executor, BaseTask runnable) {
        // The returned Future is discarded, so an exception thrown by the task stays inside it and
        // is not reported here.
        executor.submit(runnable);
    }

    // The library's state is read and changed on its own thread.
    public void checkThread() {
        if (Threads.libraryThread != null && Thread.currentThread() != Threads.libraryThread) {
            // Only a warning naming the calling thread is logged, and nothing is checked while
            // libraryThread is null.
            Logger.logWarning(TaskFactory.class.getSimpleName(), Thread.currentThread().getName());
        }
    }
}
