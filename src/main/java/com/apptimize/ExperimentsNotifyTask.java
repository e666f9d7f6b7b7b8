package com.apptimize;

class ExperimentsNotifyTask extends BaseTask {
    final /* synthetic */ ExperimentManager this$0;

    ExperimentsNotifyTask(ExperimentManager this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        MainThreadPoster.post(ExperimentManager.TAG, new InvokeListenersTask(this));
    }
}
