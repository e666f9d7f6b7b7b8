package com.apptimize;

import android.widget.Adapter;
import android.widget.AdapterView;

/** The node of an AdapterView: its children are collected again whenever its adapter's data changes. */
class AdapterViewNode extends ViewNode {
    AdapterViewNode(AdapterView<?> view, Node node, Integer position, ViewFactory factory) {
        super(view, node, position, factory);
        Adapter adapter = view.getAdapter();
        // A view with no adapter at construction gets no observer, so data changes never refresh
        // its node.
        if (adapter != null) {
            adapter.registerDataSetObserver(new AdapterViewMonitor(this, factory.getDispatcher()));
        }
    }

    void refresh() {
        updateChildren();
    }
}
