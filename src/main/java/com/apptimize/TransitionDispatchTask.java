package com.apptimize;

/** The main-thread step of a snapshot transition: tells each listener of ConfigSyncManager. */
class TransitionDispatchTask extends BaseTask {
    final TransitionNotifyTask parent;

    TransitionDispatchTask(TransitionNotifyTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // Each listener gets the same from, to and other-process flag, in list order.
        for (SessionCallback callback : parent.syncManager.listeners) {
            callback.onTransition(parent.from, parent.to, parent.onOtherProcess);
        }
    }
}
