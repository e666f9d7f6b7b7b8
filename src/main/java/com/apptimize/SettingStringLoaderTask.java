package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class SettingStringLoaderTask extends BaseTask {
    final SettingStringLoader this$0;
    final AtomicReference val$reference;

    SettingStringLoaderTask(SettingStringLoader loader, AtomicReference reference) {
        this$0 = loader;
        val$reference = reference;
    }

    @Override
    public void run() {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && ApptimizeCore.canRun()) {
            val$reference.set(manager.getApiKey());
        }
    }
}
