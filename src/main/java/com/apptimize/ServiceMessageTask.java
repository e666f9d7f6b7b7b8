/*
 * Dispatches an Android Message by its what code to the handler's helper: message handling,
 * bundle, reset, a start or stop signal, and disabling Apptimize. Unknown codes go to
 * superHandleMessage.
 */
package com.apptimize;

import android.os.Message;

class ServiceMessageTask extends BaseTask {
    final MessageHandler handler;
    final Message msg;

    ServiceMessageTask(MessageHandler handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        int mode = BuildFlags.mode;
        // Case order is 1, 2, 4, 3, 5. When BuildFlags.mode is not 0, control falls through in
        // that order, e.g. what 2 runs onBundle, onReset, the start/stop step, the disable step
        // and then superHandleMessage.
        switch (this.msg.what) {
            case 1:
                this.handler.helper.handleMessage(this.msg);
                if (mode == 0) {
                    return;
                }
            case 2:
                this.handler.helper.onBundle(this.msg);
                if (mode == 0) {
                    return;
                }
            case 4:
                this.handler.helper.onReset();
                if (mode == 0) {
                    return;
                }
            case 3:
                // With no listener registered the message ends here, even when control falls
                // through from an earlier case.
                if (this.handler.helper.listener == null)
                    return;
                // A nonzero arg1 calls onStart and a zero arg1 goes straight to onStop; in a
                // nonzero mode a nonzero arg1 calls both onStart and onStop.
                if (this.msg.arg1 != 0) {
                    this.handler.helper.listener.onStart();
                    if (mode == 0) {
                        return;
                    }
                }

                this.handler.helper.listener.onStop();
                if (mode == 0) {
                    return;
                }
            case 5:
                // The helper is marked disabled before the global Apptimize.disable call.
                this.handler.helper.disabled = true;
                Apptimize.disable();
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
