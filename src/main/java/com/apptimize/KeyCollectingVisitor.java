package com.apptimize;

/** Walks the metadata for the names of the states that the user may get. */
class KeyCollectingVisitor extends ConfigVisitor {
    KeyCollectingVisitor(KeyCollector collector) {
        // Only the collector is given; the other two handlers stay null.
        super(null, null, collector);
    }
}
