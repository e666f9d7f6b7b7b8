/*
 * Sets the experiment manager's test metadata on the reference only when a manager exists and
 * ApptimizeCore.canRun() allows it; otherwise the reference keeps whatever it held before,
 * possibly null.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariantLoaderTask extends BaseTask {
    final VariantLoader loader;
    final AtomicReference reference;

    VariantLoaderTask(VariantLoader loader, AtomicReference reference) {
        this.loader = loader;
        this.reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            reference.set(manager.getTestMetadata());
        }
    }
}
