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
                this.handler.this$0.onRegister(this.val$msg);
                if (mode == 0) {
                    return;
                }
            case 2:
                this.handler.this$0.onMessage(this.val$msg);
                if (mode == 0) {
                    return;
                }
            case 3:
                this.handler.this$0.sendMessage(this.val$msg);
                if (mode == 0) {
                    return;
                }
            case 4:
                this.handler.this$0.onForeground(this.val$msg);
                if (mode == 0) {
                    return;
                }
            case 5:
                this.handler.this$0.onBackground(this.val$msg);
                if (mode == 0) {
                    return;
                }
            case 6:
                this.handler.this$0.broadcastStop();
                if (mode == 0) {
                    return;
                }
                this.handler.superHandleMessage(this.val$msg);
                return;
            default:
                this.handler.superHandleMessage(this.val$msg);
                return;
        }
    }
}
