package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends BaseTask {
    final /* synthetic */ ServiceMessageHandler handler;
    final /* synthetic */ Message val$msg;

    MessageDispatchTask(ServiceMessageHandler handler, Message msg) {
        this.handler = handler;
        this.val$msg = msg;
    }

    @Override
    public void run() {
        int mode = BuildFlags.mode;
        switch (this.val$msg.what) {
            case 1:
                this.handler.this$0.handleStart(this.val$msg);
                if (mode == 0) {
                    return;
                }
            case 2:
                this.handler.this$0.handleStop(this.val$msg);
                if (mode == 0) {
                    return;
                }
            case 3:
                this.handler.this$0.handlePause(this.val$msg);
                if (mode == 0) {
                    return;
                }
            case 4:
                this.handler.this$0.handleSync(this.val$msg);
                if (mode == 0) {
                    return;
                }
            case 5:
                this.handler.this$0.handleCancel(this.val$msg);
                if (mode == 0) {
                    return;
                }
            case 6:
                this.handler.this$0.handleShutdown();
                if (mode == 0) {
                    return;
                }
                ServiceMessageHandler._access$401(this.handler, this.val$msg);
                return;
            default:
                ServiceMessageHandler._access$401(this.handler, this.val$msg);
                return;
        }
    }
}
