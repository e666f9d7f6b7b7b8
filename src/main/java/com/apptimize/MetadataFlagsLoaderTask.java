package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class MetadataFlagsLoaderTask extends BaseTask {
    final MetadataFlagsLoader this$0;
    final AtomicReference val$reference;

    MetadataFlagsLoaderTask(MetadataFlagsLoader loader, AtomicReference reference) {
        this$0 = loader;
        val$reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            val$reference.set(manager.getMetadataState());
        }
    }
}
