/*
 * Extends Node with the operations the view tracker runs on each node of its tree, from rebinding
 * and refreshing to start and stop triggers.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

/** A node of the tree of tracked views. */
interface Refreshable extends Node {
    void reload();

    void bind(Node node, Integer position);

    void freeze();

    void refreshState();

    void updateChildren();

    void collectNodes(Set<Node> nodes);

    void trackBinding(PropertyBinding property, Method setter);

    void runStartTriggers();

    void runStopTriggers();
}
