/*
 * Invokes the stored callback's onSuccess each time the task runs.
 */
package com.apptimize;

class CallDispatchTask extends BaseTask {
    final Callback callback;

    CallDispatchTask(Callback target) {
        callback = target;
    }

    @Override
    public void run() {
        callback.onSuccess();
    }
}
