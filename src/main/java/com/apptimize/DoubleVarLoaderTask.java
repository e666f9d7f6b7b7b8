package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class DoubleVarLoaderTask extends BaseTask {
    final DoubleVarLoader this$0;
    final AtomicReference val$reference;

    DoubleVarLoaderTask(DoubleVarLoader loader, AtomicReference reference) {
        this$0 = loader;
        val$reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            Object value = NamedState.valueOf(manager.getValue(this$0.varName));
            if (value instanceof Number) {
                val$reference.set(((Number) value).doubleValue());
            }
        }
    }
}
