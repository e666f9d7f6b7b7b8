package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class StringVarLoaderTask extends BaseTask {
    final StringVarLoader this$0;
    final AtomicReference val$reference;

    StringVarLoaderTask(StringVarLoader loader, AtomicReference reference) {
        this$0 = loader;
        val$reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            Object value = NamedState.valueOf(manager.getValue(this$0.varName));
            if (value instanceof String) {
                val$reference.set(value);
            }
        }
    }
}
