package com.apptimize;

/** Has the view tracker refresh once on its queue, however often a refresh is asked for before it runs. */
class RefreshScheduler {
    final ViewTracker owner;

    RefreshScheduler(ViewTracker owner) {
        this.owner = owner;
    }

    void schedule() {
        synchronized (owner) {
            // Checked and set under the owner's lock, so one pending task absorbs all later
            // requests until pendingRefresh is cleared.
            if (owner.pendingRefresh == null) {
                owner.pendingRefresh = new ResetAndRefreshTask(this);
                owner.dispatcher.scheduleTask(owner.pendingRefresh);
            }
        }
    }
}
