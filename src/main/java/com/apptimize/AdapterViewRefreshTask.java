/*
 * Wraps one adapter-view node in a task whose run refreshes that node. The owning monitor is
 * stored but not used by run.
 */
package com.apptimize;

class AdapterViewRefreshTask extends BaseTask {
    final AdapterViewNode adapterViewNode;
    final AdapterViewMonitor owner;

    AdapterViewRefreshTask(AdapterViewMonitor owner, AdapterViewNode adapterViewNode) {
        super();
        this.owner = owner;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        this.adapterViewNode.refresh();
    }
}
