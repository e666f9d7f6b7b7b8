/*
 * Clears the owner's pendingRefresh and then calls its refresh, both while holding this task's
 * monitor.
 */
package com.apptimize;

class ResetAndRefreshTask extends BaseTask {
    final RefreshScheduler parent;

    ResetAndRefreshTask(RefreshScheduler scheduler) {
        parent = scheduler;
    }

    @Override
    public void run() {
        synchronized (this) {
            parent.owner.pendingRefresh = null;
            parent.owner.refresh();
        }
    }
}
