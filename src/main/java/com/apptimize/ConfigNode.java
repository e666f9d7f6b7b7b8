package com.apptimize;

import java.util.List;

/** A node of the config tree. */
interface ConfigNode {
    /**
     * Hands the node to the visitor by its type; the result says whether the walk goes on.
     */
    boolean accept(TypeVisitor visitor);

    List<ConfigNode> getChildren();
}
