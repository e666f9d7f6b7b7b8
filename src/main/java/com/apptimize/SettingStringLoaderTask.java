/*
 * Reads the API key from the current ExperimentManager into the shared reference, but only when a
 * manager exists and the core can run; otherwise the reference keeps its old value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class SettingStringLoaderTask extends BaseTask {
    final SettingStringLoader loader;
    final AtomicReference<String> reference;

    SettingStringLoaderTask(SettingStringLoader loader, AtomicReference<String> reference) {
        this.loader = loader;
        this.reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            reference.set(manager.getApiKey());
        }
    }
}
