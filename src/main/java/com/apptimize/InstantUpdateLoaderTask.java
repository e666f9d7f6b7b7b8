/*
 * Copies the experiment manager's instant updates into the shared reference; with no manager, or
 * when the core cannot run, the reference keeps its old value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class InstantUpdateLoaderTask extends BaseTask {
    final InstantUpdateLoader loader;
    final AtomicReference reference;

    InstantUpdateLoaderTask(InstantUpdateLoader loader, AtomicReference reference) {
        this.loader = loader;
        this.reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            reference.set(manager.getInstantUpdates());
        }
    }
}
