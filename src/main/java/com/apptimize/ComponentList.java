/*
 * A list of components that begins with rootComponent at index 0 when built and keeps the
 * ViewTracker it was given.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<Component> {
    final ViewTracker viewTracker;
    final Component rootComponent;

    ComponentList(ViewTracker viewTracker, Component rootComponent) {
        this.viewTracker = viewTracker;
        this.rootComponent = rootComponent;
        this.add(rootComponent);
    }
}
