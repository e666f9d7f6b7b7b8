package com.apptimize;

import android.view.View;

import java.util.Collections;

/** Writes the node's expected values now and again each time its view is laid out. */
class LayoutWatcher extends BaseTask implements View.OnLayoutChangeListener {
    final ViewNode node;
    final View view;

    LayoutWatcher(ViewNode node, View view) {
        this.node = node;
        this.view = view;
    }

    @Override
    public void run() {
        ViewNode.flushChanges(node, Collections.emptySet());
        view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ViewNode.flushChanges(node, Collections.emptySet());
    }
}
