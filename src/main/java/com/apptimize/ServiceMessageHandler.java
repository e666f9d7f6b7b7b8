package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ServiceMessageHandler extends Handler {
    final /* synthetic */ MessengerHub this$0;

    ServiceMessageHandler(MessengerHub this$0, Looper looper) {
        super(looper);
        this.this$0 = this$0;
    }

    @Override
    public void handleMessage(Message msg) {
        new MessageDispatchTask(this, msg).run();
    }

    final void superHandleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
