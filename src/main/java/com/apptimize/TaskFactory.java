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

    public PeriodicTimer createPeriodicTimer(SdkRunnable callback, Long initialOffset) {
        return new PeriodicTimer(Threads.scheduler, callback, initialOffset, clock);
    }

    public Scheduler createScheduler(SdkRunnable callback) {
        return new Scheduler(Threads.scheduler, callback);
    }

    public void execute(ExecutorService executor, SdkRunnable runnable) {
        executor.submit(runnable);
    }
}
