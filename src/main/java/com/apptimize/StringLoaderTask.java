/*
 * Copies the current user id from the ExperimentManager into the shared reference when a manager
 * exists and the core can run; otherwise the reference keeps its old value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class StringLoaderTask extends BaseTask {
    final StringLoader loader;
    final AtomicReference reference;

    StringLoaderTask(StringLoader loader, AtomicReference reference) {
        this.loader = loader;
        this.reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            reference.set(manager.getUserId());
        }
    }
}
