/*
 * Reads the named variable's current experiment value and, if it is any Number, stores it as a
 * double, so a Long 5 is stored as 5.0; otherwise, or without a manager or a runnable core, the
 * reference keeps its value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class DoubleVarLoaderTask extends BaseTask {
    final DoubleVarLoader loader;
    final AtomicReference reference;

    DoubleVarLoaderTask(DoubleVarLoader loader, AtomicReference reference) {
        this.loader = loader;
        this.reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            Object value = NamedState.valueOf(manager.getValue(loader.varName));
            if (value instanceof Number) {
                reference.set(((Number) value).doubleValue());
            }
        }
    }
}
