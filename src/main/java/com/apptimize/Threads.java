/*
 * Holds the library's shared executors, which are created when the class loads. dispatchExecutor
 * records its thread in libraryThread, and TaskRunner checks that field so it never waits on
 * itself. The other executors and the scheduler run on daemon threads, so they don't keep the
 * process alive.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/** The library's threads. */
class Threads {
    /** The library's own thread: its state is read and changed there. */
    static volatile Thread libraryThread;

    static final ExecutorService dispatchExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // Set when the executor makes its thread, so libraryThread stays null until the first
            // submit, and a replacement thread would overwrite it.
            libraryThread = daemonThreads().newThread(r);
            return libraryThread;
        }
    });
    static final ExecutorService background = Executors.newSingleThreadExecutor(daemonThreads());
    static final ExecutorService notifyExecutor = Executors.newSingleThreadExecutor(daemonThreads());
    static final ThreadPoolExecutor executor = new ExecutorProvider().load();
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(daemonThreads());

    private static ThreadFactory daemonThreads() {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // All these threads get the same name, the class's simple name.
                Thread t = new Thread(r, Threads.class.getSimpleName());
                t.setDaemon(true);
                return t;
            }
        };
    }
}
