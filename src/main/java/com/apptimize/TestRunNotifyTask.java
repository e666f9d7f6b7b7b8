package com.apptimize;

class TestRunNotifyTask extends BaseTask {
    final /* synthetic */ ExperimentManager this$0;
    final /* synthetic */ Apptimize.OnTestRunListener val$onTestRunListenerCopy;
    final /* synthetic */ ApptimizeTestInfo val$testInfo;
    final /* synthetic */ boolean val$firstRun;

    TestRunNotifyTask(ExperimentManager this$0, Apptimize.OnTestRunListener onTestRunListener, ApptimizeTestInfo testInfo, boolean z) {
        this.this$0 = this$0;
        this.val$onTestRunListenerCopy = onTestRunListener;
        this.val$testInfo = testInfo;
        this.val$firstRun = z;
    }

    @Override
    public void run() {
        Apptimize.OnTestRunListener onTestRunListener = this.val$onTestRunListenerCopy;
        ApptimizeTestInfo apptimizeTestInfo = this.val$testInfo;
        Apptimize.IsFirstTestRun isFirstTestRun = this.val$firstRun ? Apptimize.IsFirstTestRun.YES : Apptimize.IsFirstTestRun.NO;
        onTestRunListener.onTestRun(apptimizeTestInfo, isFirstTestRun);
    }
}
