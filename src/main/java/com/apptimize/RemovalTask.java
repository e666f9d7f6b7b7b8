package com.apptimize;

import android.view.View;

/** The app set a property itself: the node no longer expects a value for it. */
class RemovalTask extends BaseTask {
    final ViewNode node;
    final PropertyBinding property;
    final View view;

    RemovalTask(ViewNode node, PropertyBinding property, View view) {
        this.node = node;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        // Removing a property that holds no expected value changes nothing.
        node.expectedValues.remove(property);
    }
}
