package com.apptimize;

import java.util.Set;

class WhitelistApplyTask extends BaseTask {
    final /* synthetic */ EventQueue this$1;
    final /* synthetic */ Set val$whitelist;

    WhitelistApplyTask(EventQueue $outer, Set set) {
        this.this$1 = $outer;
        this.val$whitelist = set;
    }

    @Override
    public void run() {
        this.this$1.ensureHandlerThread();
        this.this$1.releaseDeferred(this.val$whitelist);
    }
}
