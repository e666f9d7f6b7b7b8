package com.apptimize;

import android.view.View;

import java.util.Collections;

/**
 * Writes the node's expected values now and again each time its view is laid out. Watchers of the same
 * node and view are equal, so a view keeps one however often the node's state changes.
 */
class LayoutWatcher extends BaseTask implements View.OnLayoutChangeListener {
    final ViewNode node;
    final View view;

    LayoutWatcher(ViewNode node, View view) {
        this.node = node;
        this.view = view;
    }

    @Override
    public void run() {
        node.flushChanges(Collections.emptySet());
        // The view adds a listener only when no equal one is registered, so equals below keeps
        // repeated runs from stacking listeners.
        view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        node.flushChanges(Collections.emptySet());
    }

    @Override
    public boolean equals(Object other) {
        // Identity of node and view, so watchers match only for the very same objects.
        return other instanceof LayoutWatcher && ((LayoutWatcher) other).node == node && ((LayoutWatcher) other).view == view;
    }

    @Override
    public int hashCode() {
        // Identity hashes, to agree with the identity test in equals.
        return System.identityHashCode(node) * 31 + System.identityHashCode(view);
    }
}
