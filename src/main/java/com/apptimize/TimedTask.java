package com.apptimize;

/** PeriodicTimer's run: marks the time of the run, then runs the timer's task. */
class TimedTask extends BaseTask {
    final PeriodicTimer this$0;
    final ServerClock val$clock;
    final BaseTask val$task;

    TimedTask(PeriodicTimer this$0, ServerClock clock, BaseTask task) {
        this.this$0 = this$0;
        this.val$clock = clock;
        this.val$task = task;
    }

    @Override
    public void run() {
        synchronized (this$0) {
            this$0.baseTime = val$clock.nextElapsed();
        }
        val$task.run();
    }
}
