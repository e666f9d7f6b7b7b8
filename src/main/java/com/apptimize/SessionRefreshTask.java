package com.apptimize;

class SessionRefreshTask extends BaseTask {
    final /* synthetic */ EventQueue this$1;

    SessionRefreshTask(EventQueue $outer) {
        this.this$1 = $outer;
    }

    @Override
    public void run() {
        EventQueue._access$100(this.this$1);
        EventQueue._access$800(this.this$1);
    }
}
