/*
 * Passes its listener list to the manager's notifyProcessedListeners while holding this task's own
 * monitor, so overlapping run calls on the same instance are serialized.
 */
package com.apptimize;

import java.util.List;

class ProcessedListenersTask extends BaseTask {
    final ExperimentManager manager;
    final List processedListeners;

    ProcessedListenersTask(ExperimentManager manager, List list) {
        this.manager = manager;
        this.processedListeners = list;
    }

    @Override
    public void run() {
        synchronized (this) {
            this.manager.notifyProcessedListeners(this.processedListeners);
        }
    }
}
