package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

class BooleanVarLoaderTask extends BaseTask {
    final BooleanVarLoader this$0;
    final AtomicBoolean val$reference;

    BooleanVarLoaderTask(BooleanVarLoader loader, AtomicBoolean reference) {
        this$0 = loader;
        val$reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            Object value = NamedState.valueOf(manager.getValue(this$0.name));
            if (value instanceof Boolean) {
                val$reference.set((Boolean) value);
            }
        }
    }
}
