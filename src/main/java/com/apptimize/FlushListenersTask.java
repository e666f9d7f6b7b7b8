/*
 * Calls onSessionStart on the listeners of the parent's manager, in iteration order.
 */
package com.apptimize;

import java.util.Iterator;

class FlushListenersTask extends BaseTask {
    final TestsNotifyTask parent;

    FlushListenersTask(TestsNotifyTask testsNotifyTask) {
        parent = testsNotifyTask;
    }

    @Override
    public void run() {
        // Read once; if set, the loop stops after the first listener's onSessionStart.
        boolean flag = EventJson.controlFlag;
        for (Iterator iterator = parent.manager.listeners.iterator(); iterator.hasNext();) {
            SessionCallback callback = (SessionCallback) iterator.next();
            callback.onSessionStart();
            if (flag) {
                return;
            }
        }

    }
}
