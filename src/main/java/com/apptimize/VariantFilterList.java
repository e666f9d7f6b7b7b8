package com.apptimize;

import java.util.ArrayList;

/** The analytics bridges that ExperimentManager tells of test runs. */
class VariantFilterList extends ArrayList<ReflectionHook> {
    final ExperimentManager experimentManager;

    VariantFilterList(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
        add(new ReflectionBridge());
        add(new ReflectiveBridge());
    }
}
