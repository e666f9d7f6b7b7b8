package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariantLoaderTask extends BaseTask {
    final VariantLoader this$0;
    final AtomicReference val$reference;

    VariantLoaderTask(VariantLoader loader, AtomicReference reference) {
        this$0 = loader;
        val$reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            val$reference.set(manager.getTestMetadata());
        }
    }
}
