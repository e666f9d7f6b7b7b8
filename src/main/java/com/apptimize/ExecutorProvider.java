/*
 * Builds a new thread pool on each load, with processors + 1 threads (five on a four-core device).
 * The queue is unbounded, so extra tasks wait in it rather than adding threads.
 */
package com.apptimize;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ExecutorProvider extends BaseLoader<ThreadPoolExecutor> {
    ExecutorProvider() {
    }

    @Override
    public ThreadPoolExecutor load() {
        int processorCount = Runtime.getRuntime().availableProcessors();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(processorCount + 1, processorCount + 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue());
        // Lets even core threads end after 60 idle seconds.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
