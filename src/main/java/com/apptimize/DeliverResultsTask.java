/*
 * Passes the parent's new results, with the sync manager's state-changed flag, to the sync
 * manager's listeners.
 */
package com.apptimize;

import java.util.Iterator;

class DeliverResultsTask extends BaseTask {
    final NotifyResultsTask parent;

    DeliverResultsTask(NotifyResultsTask notifyResultsTask) {
        parent = notifyResultsTask;
    }

    @Override
    public void run() {
        // Read once before the loop; when set, only the first listener is called.
        boolean flag = EventJson.controlFlag;
        for (Iterator<SessionCallback> iterator = parent.syncManager.listeners.iterator(); iterator.hasNext();) {
            SessionCallback callback = iterator.next();
            callback.onConfigReceived(parent.syncManager.isStateChanged(), parent.newResults);
            if (flag) {
                return;
            }
        }

    }
}
