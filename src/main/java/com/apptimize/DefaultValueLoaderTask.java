package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class DefaultValueLoaderTask extends BaseTask {
    final DefaultValueLoader this$0;
    final AtomicReference val$reference;

    DefaultValueLoaderTask(DefaultValueLoader loader, AtomicReference reference) {
        this$0 = loader;
        val$reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            Object value = NamedState.valueOf(manager.getValue(this$0.apptimizeVar.getName()));
            if (value instanceof Number && this$0.defaultValue instanceof Double) {
                value = ((Number) value).doubleValue();
            }
            if (this$0.defaultValue.getClass().isInstance(value)) {
                val$reference.set(value);
            }
        }
    }
}
