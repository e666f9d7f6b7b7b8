package com.apptimize;

class SessionRefreshTask extends BaseTask {
    final /* synthetic */ EventQueue this$1;

    SessionRefreshTask(EventQueue $outer) {
        this.this$1 = $outer;
    }

    @Override
    public void run() {
        this.this$1.ensureHandlerThread();
        this.this$1.loadStoredState();
    }
}
