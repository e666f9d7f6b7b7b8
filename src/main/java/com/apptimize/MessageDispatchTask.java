/*
 * Routes an Android Message by its what code to the handler's hub. Codes 1 to 6 call the register,
 * message, send, foreground, background and stop actions, and any other code goes to
 * superHandleMessage.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends BaseTask {
    final ServiceMessageHandler handler;
    final Message msg;

    MessageDispatchTask(ServiceMessageHandler handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        int mode = BuildFlags.mode;
        // With BuildFlags.mode 0 each case returns after its own hub call. With any other mode
        // control falls through. For example, what 1 runs all six hub calls in order and then
        // superHandleMessage, and what 4 runs onForeground, onBackground, broadcastStop and
        // superHandleMessage.
        switch (this.msg.what) {
            case 1:
                this.handler.hub.onRegister(this.msg);
                if (mode == 0) {
                    return;
                }
            case 2:
                this.handler.hub.onMessage(this.msg);
                if (mode == 0) {
                    return;
                }
            case 3:
                this.handler.hub.sendMessage(this.msg);
                if (mode == 0) {
                    return;
                }
            case 4:
                this.handler.hub.onForeground(this.msg);
                if (mode == 0) {
                    return;
                }
            case 5:
                this.handler.hub.onBackground(this.msg);
                if (mode == 0) {
                    return;
                }
            case 6:
                this.handler.hub.broadcastStop();
                if (mode == 0) {
                    return;
                }
                this.handler.superHandleMessage(this.msg);
                return;
            default:
                this.handler.superHandleMessage(this.msg);
                return;
        }
    }
}
