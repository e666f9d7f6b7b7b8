package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class AttributeLoaderTask extends BaseTask {
    final AttributeLoader this$0;
    final AtomicReference val$reference;

    AttributeLoaderTask(AttributeLoader loader, AtomicReference reference) {
        this$0 = loader;
        val$reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            val$reference.set(manager.getAttribute(KeyNamespace.USER_ATTRIBUTES, this$0.attributeName));
        }
    }
}
