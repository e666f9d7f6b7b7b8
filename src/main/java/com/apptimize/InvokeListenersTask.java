/*
 * Calls onDataChanged on the data listeners held by the parent's manager, in iteration order.
 */
package com.apptimize;

import java.util.Iterator;

class InvokeListenersTask extends BaseTask {
    final ExperimentsNotifyTask parent;

    InvokeListenersTask(ExperimentsNotifyTask experimentsNotifyTask) {
        parent = experimentsNotifyTask;
    }

    @Override
    public void run() {
        // Captured before the loop; when true, only the first data listener is notified.
        boolean flag = EventJson.controlFlag;
        for (Iterator iterator = parent.manager.dataListeners.iterator(); iterator.hasNext();) {
            DataListener listener = (DataListener) iterator.next();
            listener.onDataChanged();
            if (flag) {
                return;
            }
        }

    }
}
