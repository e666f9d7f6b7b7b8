package com.apptimize;

/** When the experiments change, ViewTracker applies the new config. */
class ExperimentChangeListener implements DataListener {
    final ViewTracker this$0;

    ExperimentChangeListener(ViewTracker this$0, Object unused) {
        this.this$0 = this$0;
    }

    @Override
    public void onDataChanged() {
        this$0.scheduleApplyConfig(true);
    }
}
