package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler on the given looper that passes each message, with itself, to a ServiceMessageTask.
 */
class MessageHandler extends Handler {
    final ExperimentHelper helper;

    MessageHandler(ExperimentHelper helper, Looper looper) {
        super(looper);
        this.helper = helper;
    }

    @Override
    public void handleMessage(Message msg) {
        new ServiceMessageTask(this, msg).run();
    }

    /**
     * Lets that task reach the base Handler handling without re-entering the override above.
     */
    final void superHandleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
