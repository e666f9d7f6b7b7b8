package com.apptimize;

import android.database.DataSetObserver;

/** Watches an AdapterView's adapter and has its node refreshed when the data changes. */
class AdapterViewMonitor extends DataSetObserver {
    final AdapterViewNode node;
    final ActivityDispatcher dispatcher;

    AdapterViewMonitor(AdapterViewNode node, ActivityDispatcher dispatcher) {
        this.node = node;
        this.dispatcher = dispatcher;
    }

    @Override
    public void onChanged() {
        // Each data change has the dispatcher run one refresh of the node.
        dispatcher.runNow(new AdapterViewRefreshTask(this, node));
    }
}
