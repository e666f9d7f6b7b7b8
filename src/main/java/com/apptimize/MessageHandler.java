package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageHandler extends Handler {
    final /* synthetic */ ExperimentHelper this$0;

    MessageHandler(ExperimentHelper this$0, Looper looper) {
        super(looper);
        this.this$0 = this$0;
    }

    @Override
    public void handleMessage(Message msg) {
        new ServiceMessageTask(this, msg).run();
    }

    final void superHandleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
