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
        EventQueue._access$100(this.this$1);
        EventQueue._access$1500(this.this$1, this.val$whitelist);
    }
}
