package com.apptimize;

import android.view.View;

/** A laid-out view holder's binding is attached to its view. */
class HolderLayoutTask extends BaseTask {
    final ViewTracker viewTracker;
    final ValueHolder holder;
    final View view;

    HolderLayoutTask(ViewTracker viewTracker, ValueHolder holder, View view) {
        this.viewTracker = viewTracker;
        this.holder = holder;
        this.view = view;
    }

    @Override
    public void run() {
        viewTracker.attachListeners(viewTracker.viewCache.getBinding(holder), view);
    }
}
