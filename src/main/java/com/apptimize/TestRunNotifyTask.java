/*
 * Reports one test run to a single listener, turning the boolean firstRun into the IsFirstTestRun
 * value the listener takes.
 */
package com.apptimize;

class TestRunNotifyTask extends BaseTask {
    final ExperimentManager manager;
    final Apptimize.OnTestRunListener testRunListener;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    TestRunNotifyTask(ExperimentManager manager, Apptimize.OnTestRunListener onTestRunListener, ApptimizeTestInfo testInfo, boolean firstRun) {
        this.manager = manager;
        this.testRunListener = onTestRunListener;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        // true maps to YES and false to NO; the listener must be non-null, as it is called without
        // a check.
        Apptimize.IsFirstTestRun isFirstTestRun = this.firstRun ? Apptimize.IsFirstTestRun.YES : Apptimize.IsFirstTestRun.NO;
        this.testRunListener.onTestRun(this.testInfo, isFirstTestRun);
    }
}
