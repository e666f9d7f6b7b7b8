/*
 * Task that applies the view tracker's current view state to the views returned by getAllViews, in
 * that collection's order.
 */
package com.apptimize;

import java.util.Iterator;

class ListenerNotifyTask extends BaseTask {
    final ApplyConfigTask applyConfigTask;

    ListenerNotifyTask(ApplyConfigTask applyConfigTask) {
        super();
        this.applyConfigTask = applyConfigTask;
    }

    @Override
    public void run() {
        // The guard is read once, so a change during the loop has no effect.
        int flowMode = ViewTracker.loopGuard;
        Iterator iterator = this.applyConfigTask.viewTracker.getAllViews().iterator();

        do {
            if(!iterator.hasNext()) {
                return;
            }

            ViewBinding binding = (ViewBinding)iterator.next();
            binding.applyState(this.applyConfigTask.viewTracker.viewState);
        } while(flowMode == 0);

    }
}
