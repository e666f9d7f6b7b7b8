package com.apptimize;

class ModuleInitTask extends BaseTask {
    final ApiSyncer syncer;

    ModuleInitTask(ApiSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public void run() {
        int index = ApiSyncer.counter;

        this.syncer.initConfig();
        this.syncer.loadSettings();
        this.syncer.prepareCache();
        this.syncer.registerModules();
        this.syncer.warmUp();
        this.syncer.scheduleSync();
        this.syncer.checkUpdates();
        this.syncer.clearPending();
        this.syncer.notifyReady();
        this.syncer.finishInit();

        if (BaseTask.enabled) {
            index++;
            ApiSyncer.counter = index;
        }
    }
}
