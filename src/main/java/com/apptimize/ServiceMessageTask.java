package com.apptimize;

import android.os.Message;

class ServiceMessageTask extends BaseTask {
    final /* synthetic */ MessageHandler handler;
    final /* synthetic */ Message val$msg;

    ServiceMessageTask(MessageHandler paramMessageHandler, Message paramMessage) {
        this.handler = paramMessageHandler;
        this.val$msg = paramMessage;
    }

    @Override
    public void run() {
        int mode = BuildFlags.mode;
        switch (this.val$msg.what) {
            case 1:
                this.handler.this$0.handleMessage(this.val$msg);
                if (mode == 0) {
                    return;
                }
            case 2:
                this.handler.this$0.onBundle(this.val$msg);
                if (mode == 0) {
                    return;
                }
            case 4:
                this.handler.this$0.onReset();
                if (mode == 0) {
                    return;
                }
            case 3:
                if (this.handler.this$0.listener == null)
                    return;
                if (this.val$msg.arg1 != 0) {
                    this.handler.this$0.listener.onStart();
                    if (mode == 0) {
                        return;
                    }
                }

                this.handler.this$0.listener.onStop();
                if (mode == 0) {
                    return;
                }
            case 5:
                this.handler.this$0.disabled = true;
                Apptimize.disable();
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
