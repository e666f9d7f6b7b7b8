/*
 * Reads the user attribute named by the loader from the current ExperimentManager into the shared
 * reference. When there is no manager, or ApptimizeCore.canRun() is false, the reference keeps
 * whatever it held before.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class AttributeLoaderTask extends BaseTask {
    final AttributeLoader loader;
    final AtomicReference reference;

    AttributeLoaderTask(AttributeLoader loader, AtomicReference reference) {
        this.loader = loader;
        this.reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            reference.set(manager.getAttribute(KeyNamespace.USER_ATTRIBUTES, loader.attributeName));
        }
    }
}
