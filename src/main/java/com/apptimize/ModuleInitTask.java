/*
 * Runs the syncer's start-up sequence in a fixed order: six event hooks, an update check, clearing
 * pending work, a ready notice and finishInit.
 */
package com.apptimize;

class ModuleInitTask extends BaseTask {
    final ApiSyncer syncer;

    ModuleInitTask(ApiSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public void run() {
        // Read before the sequence and written back incremented only when BaseTask.enabled, so 3
        // becomes 4; otherwise the counter is left as is.
        int index = ApiSyncer.counter;

        this.syncer.hookBundleEvents();
        this.syncer.hookNamedEvents();
        this.syncer.hookEventsWithValue();
        this.syncer.hookEventsWithExtraValue();
        this.syncer.hookJsonEvents();
        this.syncer.hookPropertyEvents();
        this.syncer.checkUpdates();
        this.syncer.clearPending();
        this.syncer.notifyReady();
        this.syncer.finishInit();

        if (BaseTask.enabled) {
            index++;
            ApiSyncer.counter = index;
        }
    }
}
