package com.apptimize;

class TestsNotifyTask extends BaseTask {
    final /* synthetic */ ConfigSyncManager this$0;

    TestsNotifyTask(ConfigSyncManager this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        MainThreadPoster.post(ConfigSyncManager.logTag, new FlushListenersTask(this));
    }
}
