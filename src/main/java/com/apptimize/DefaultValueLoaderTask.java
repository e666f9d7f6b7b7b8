/*
 * Stores the variable's current experiment value in the reference only if it has the default's
 * type; without a manager, or when the core can't run, the reference keeps its value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class DefaultValueLoaderTask extends BaseTask {
    final DefaultValueLoader loader;
    final AtomicReference reference;

    DefaultValueLoaderTask(DefaultValueLoader loader, AtomicReference reference) {
        this.loader = loader;
        this.reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            Object value = NamedState.valueOf(manager.getValue(loader.apptimizeVar.getName()));
            // A Double default accepts any number: an Integer 3 becomes 3.0, so the type check
            // below passes.
            if (value instanceof Number && loader.defaultValue instanceof Double) {
                value = ((Number) value).doubleValue();
            }
            if (loader.defaultValue.getClass().isInstance(value)) {
                reference.set(value);
            }
        }
    }
}
