package com.apptimize;

import android.view.View;

/** Writes a value that a change expects to its view; the node doesn't take the write for the app's own. */
class ValueUpdate extends BaseTask {
    final ViewNode node;
    final PropertyBinding property;
    final View view;
    final Object value;

    ValueUpdate(ViewNode node, PropertyBinding property, View view, Object value) {
        this.node = node;
        this.property = property;
        this.view = view;
        this.value = value;
    }

    @Override
    public void run() {
        // Saves and restores the flag rather than clearing it, so a nested update leaves it set
        // for its caller.
        boolean wasUpdating = node.updating;
        node.updating = true;
        try {
            property.writeToView(view, value);
        } finally {
            node.updating = wasUpdating;
        }
    }
}
