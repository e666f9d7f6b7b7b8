/*
 * Handles messages for a MessengerHub on the given Looper's thread by running a
 * MessageDispatchTask for each one at once.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ServiceMessageHandler extends Handler {
    final MessengerHub hub;

    ServiceMessageHandler(MessengerHub hub, Looper looper) {
        super(looper);
        this.hub = hub;
    }

    @Override
    public void handleMessage(Message msg) {
        new MessageDispatchTask(this, msg).run();
    }

    /**
     * Gives code outside this class a way to reach Handler's default handling, which the override
     * above bypasses.
     */
    final void superHandleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
