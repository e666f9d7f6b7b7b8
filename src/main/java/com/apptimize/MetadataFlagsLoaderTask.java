/*
 * Copies the experiment manager's metadata state into the shared reference. The reference is left
 * unchanged when there is no manager or ApptimizeCore.canRun() is false.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

class MetadataFlagsLoaderTask extends BaseTask {
    final MetadataFlagsLoader loader;
    final AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> reference;

    MetadataFlagsLoaderTask(MetadataFlagsLoader loader, AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> reference) {
        this.loader = loader;
        this.reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            reference.set(manager.getMetadataState());
        }
    }
}
