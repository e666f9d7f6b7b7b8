/*
 * Holds a from event, a to event and a transition type, and when run posts a
 * TransitionDispatchTask wrapping this task through MainThreadPoster with ConfigSyncManager's log
 * tag.
 */
package com.apptimize;

class TransitionNotifyTask extends BaseTask {
    final Event from;
    final TransitionType onOtherProcess;
    final ConfigSyncManager syncManager;
    final Event to;

    TransitionNotifyTask(ConfigSyncManager configSyncManager, Event fromEvent, Event toEvent, TransitionType transitionType) {
        syncManager = configSyncManager;
        from = fromEvent;
        to = toEvent;
        onOtherProcess = transitionType;
    }

    @Override
    public void run() {
        MainThreadPoster.post(ConfigSyncManager.logTag, new TransitionDispatchTask(this));
    }
}
