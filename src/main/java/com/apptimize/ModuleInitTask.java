package com.apptimize;

class ModuleInitTask extends BaseTask {
    final /* synthetic */ ApiSyncer this$0;

    ModuleInitTask(ApiSyncer this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        int index = ApiSyncer.counter;

        this.this$0.initConfig();
        this.this$0.loadSettings();
        this.this$0.prepareCache();
        this.this$0.registerModules();
        this.this$0.warmUp();
        this.this$0.scheduleSync();
        this.this$0.checkUpdates();
        this.this$0.clearPending();
        this.this$0.notifyReady();
        this.this$0.finishInit();

        if (BaseTask.enabled) {
            index++;
            ApiSyncer.counter = index;
        }
    }
}
