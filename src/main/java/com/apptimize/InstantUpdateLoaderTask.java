package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class InstantUpdateLoaderTask extends BaseTask {
    final InstantUpdateLoader this$0;
    final AtomicReference val$reference;

    InstantUpdateLoaderTask(InstantUpdateLoader loader, AtomicReference reference) {
        this$0 = loader;
        val$reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            val$reference.set(manager.getInstantUpdates());
        }
    }
}
