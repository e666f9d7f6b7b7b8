package com.apptimize;

class ExperimentRunNotifyTask extends BaseTask {
    final /* synthetic */ ExperimentManager this$0;
    final /* synthetic */ Apptimize.OnExperimentRunListener val$onExperimentRunListenerCopy;
    final /* synthetic */ Apptimize.OnTestRunListener val$onTestRunListenerCopy;
    final /* synthetic */ Long val$variantId;
    final /* synthetic */ boolean val$firstRun;

    ExperimentRunNotifyTask(ExperimentManager this$0, Apptimize.OnExperimentRunListener onExperimentRunListener, Apptimize.OnTestRunListener onTestRunListener, Long variantId, boolean z) {
        this.this$0 = this$0;
        this.val$onExperimentRunListenerCopy = onExperimentRunListener;
        this.val$onTestRunListenerCopy = onTestRunListener;
        this.val$variantId = variantId;
        this.val$firstRun = z;
    }

    @Override
    public void run() {
        synchronized (this) {
            this.this$0.dispatchExperimentRun(this.val$onExperimentRunListenerCopy, this.val$onTestRunListenerCopy, this.val$variantId, this.val$firstRun);
        }
    }
}
