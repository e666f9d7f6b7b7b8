package com.apptimize;

import java.util.List;

/** A node of the config tree. */
interface Node2 {
    boolean accept(TypeVisitor visitor);

    List<Node2> getChildren();
}
