package com.apptimize;

/** PeriodicTimer's run: marks the time of the run, then runs the timer's task. */
class TimedTask extends BaseTask {
    final PeriodicTimer timer;
    final ServerClock clock;
    final BaseTask task;

    TimedTask(PeriodicTimer timer, ServerClock clock, BaseTask task) {
        this.timer = timer;
        this.clock = clock;
        this.task = task;
    }

    @Override
    public void run() {
        // Locked on the timer, so readers of baseTime see the new value before the task runs.
        synchronized (timer) {
            timer.baseTime = clock.nextElapsed();
        }
        // Runs outside the lock, so a long task doesn't hold the timer.
        task.run();
    }
}
