package com.apptimize;

import android.view.View;

class ObserverCallback {
    final ViewTracker this$0;

    ObserverCallback(ViewTracker this$0, Object unused) {
        this.this$0 = this$0;
    }

    void onViewLayout(ValueHolder holder, View view) {
        this$0.onViewLayout(holder, view);
    }

    void onViewRemoved(ValueHolder holder) {
        this$0.onViewRemoved(holder);
    }
}
