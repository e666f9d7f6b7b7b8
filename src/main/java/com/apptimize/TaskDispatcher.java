/*
 * Runs each task on the given executor, wrapped in a DispatchTask that also holds this dispatcher;
 * the Future from submit is discarded, so callers cannot wait on it.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

public class TaskDispatcher {

    static final String logTag = TaskDispatcher.class.getSimpleName();
    private final ExecutorService executor;

    public TaskDispatcher(ExecutorService executor) {
        this.executor = executor;
    }

    public void dispatch(final BaseTask task) {
        executor.submit(new DispatchTask(this, task));
    }
}
