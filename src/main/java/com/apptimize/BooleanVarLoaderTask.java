/*
 * Reads the named variable from the current ExperimentManager through NamedState.valueOf and
 * stores it in the shared flag when it is a Boolean. With no manager, or when
 * ApptimizeCore.canRun() is false, the flag is left as it was.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

class BooleanVarLoaderTask extends BaseTask {
    final BooleanVarLoader loader;
    final AtomicBoolean reference;

    BooleanVarLoaderTask(BooleanVarLoader loader, AtomicBoolean reference) {
        this.loader = loader;
        this.reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            Object value = NamedState.valueOf(manager.getValue(loader.name));
            // A null or non-Boolean value, such as a String "true", fails instanceof and leaves
            // the flag unchanged.
            if (value instanceof Boolean) {
                reference.set((Boolean) value);
            }
        }
    }
}
