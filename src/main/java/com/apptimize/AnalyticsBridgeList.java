package com.apptimize;

import java.util.ArrayList;

/** The analytics bridges that ExperimentManager tells of test runs. */
class AnalyticsBridgeList extends ArrayList<ReflectionHook> {
    final ExperimentManager experimentManager;

    AnalyticsBridgeList(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
        // Every list starts with these two bridges, in this order.
        add(new ReflectionBridge());
        add(new ReflectiveBridge());
    }
}
