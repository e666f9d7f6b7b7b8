package com.apptimize;

class ObserverCallback {
    final ViewTracker this$0;

    ObserverCallback(ViewTracker this$0, Object unused) {
        this.this$0 = this$0;
    }
}
