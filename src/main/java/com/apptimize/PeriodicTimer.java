/*
 * Runs a task repeatedly on a scheduled executor with a fixed delay between runs, wrapping it in a
 * TimedTask that receives this timer and the clock. A timer starts out suspended and runs only
 * after start or resume. cancel stops it for good, and after that every other public method does
 * nothing. Each reschedule cancels the previous future before submitting a new one. The private
 * helpers are reached only from the synchronized public methods, so they always run under the
 * timer's lock.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PeriodicTimer {
    private final ScheduledExecutorService executor;
    private final BaseTask task;
    private ScheduledFuture<?> scheduledFuture;
    private final ServerClock clock;
    long baseTime;
    private long delay;
    private boolean suspended = true;
    private boolean stopped;
    private boolean restartPending;

    PeriodicTimer(ScheduledExecutorService executor, BaseTask wrapped, Long startTime, ServerClock clock) {
        this.clock = clock;
        this.task = new TimedTask(this, clock, wrapped);
        this.executor = executor;
        this.baseTime = startTime != null ? clock.clampedDelay(startTime.longValue()) : clock.nextElapsed();
    }

    /**
     * Gives the first delay for a new schedule and keeps it between 0 and delay. With no override
     * it uses the time left in the current period: with delay 1000 and 300 ms elapsed it returns
     * 700, and with 1500 ms elapsed it returns 0. An override of 5000 becomes 1000.
     */
    public synchronized long clampDelay(Long delayOverride) {
        if (delayOverride == null) {
            delayOverride = this.delay - this.elapsed();
        }

        if (delayOverride < 0L) {
            delayOverride = 0L;
        }

        if (delayOverride > this.delay) {
            delayOverride = this.delay;
        }

        return delayOverride;
    }

    public synchronized long elapsed() {
        return this.clock.nextElapsed() - this.baseTime;
    }

    public synchronized boolean isActive() {
        return !this.suspended && !this.stopped;
    }

    public synchronized void cancel() {
        if (!this.stopped) {
            this.cancelScheduled();
            this.stopped = true;
        }
    }

    /**
     * Unlike start, this does not set restartPending, so the first run waits out the rest of the
     * period measured from baseTime.
     */
    public synchronized void resume() {
        if (!this.stopped && this.suspended) {
            this.cancelScheduled();
            this.schedule(null);
            this.suspended = false;
        }
    }

    public synchronized void start() {
        if (!this.stopped && this.suspended) {
            this.suspended = false;
            this.restart();
        }
    }

    public synchronized void restart() {
        if (!this.stopped) {
            this.restartPending = true;
            if (!this.suspended) {
                this.cancelScheduled();
                this.schedule(null);
            }
        }
    }

    /**
     * The interval is stored even while the timer is suspended, so the next start or resume uses
     * it.
     */
    public synchronized void setInterval(long interval, boolean restartNow) {
        if (!this.stopped) {
            boolean changed = this.delay != interval;
            this.delay = interval;
            if (!this.suspended) {
                if (restartNow) {
                    this.restart();
                    if (FlowState.branch == 0) {
                        return;
                    }
                }

                if (changed || this.scheduledFuture == null) {
                    this.cancelScheduled();
                    this.schedule(null);
                }

            }
        }
    }

    private void cancelScheduled() {
        if (this.scheduledFuture != null) {
            this.scheduledFuture.cancel(false);
            this.scheduledFuture = null;
        }

    }

    private void schedule(Long delayOverride) {
        long initialDelay;
        // A pending restart is consumed here. When FlowState.branch is zero the first run is
        // immediate; otherwise the clamped delay is used.
        if (this.restartPending) {
            initialDelay = 0L;
            this.restartPending = false;
            if (FlowState.branch != 0) {
                initialDelay = this.clampDelay(delayOverride);
            }
        } else {
            initialDelay = this.clampDelay(delayOverride);
        }

        // scheduleWithFixedDelay rejects a delay of zero or less, so setInterval must set a
        // positive interval before start or resume.
        this.scheduledFuture = this.executor.scheduleWithFixedDelay(this.task, initialDelay, this.delay, TimeUnit.MILLISECONDS);
    }
}
