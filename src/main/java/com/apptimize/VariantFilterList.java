package com.apptimize;

import java.util.ArrayList;

/** The analytics notifiers that ExperimentManager tells of test runs. */
class VariantFilterList extends ArrayList<AnalyticsNotifier> {
    final ExperimentManager experimentManager;

    VariantFilterList(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }
}
