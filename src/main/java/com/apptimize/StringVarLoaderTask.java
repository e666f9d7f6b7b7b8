/*
 * Stores the loader's named variable in the reference only when a manager exists, the core can run
 * and NamedState.valueOf yields a String; any other result leaves the reference unchanged.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class StringVarLoaderTask extends BaseTask {
    final StringVarLoader loader;
    final AtomicReference reference;

    StringVarLoaderTask(StringVarLoader loader, AtomicReference reference) {
        this.loader = loader;
        this.reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            Object value = NamedState.valueOf(manager.getValue(loader.varName));
            if (value instanceof String) {
                reference.set(value);
            }
        }
    }
}
