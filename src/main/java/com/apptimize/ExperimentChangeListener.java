package com.apptimize;

/** When the experiments change, ViewTracker applies the new config. */
class ExperimentChangeListener implements DataListener {
    final ViewTracker viewTracker;

    ExperimentChangeListener(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onDataChanged() {
        // Runs on every data change, with no check of what changed.
        viewTracker.scheduleApplyConfig(true);
    }
}
