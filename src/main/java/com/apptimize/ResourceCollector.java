package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** The states of the active tests, whose resources are fetched ahead. */
class ResourceCollector {
    private final List<DebugFlags> resources = new ArrayList<>();

    static ResourceCollector create() {
        return new ResourceCollector();
    }

    void add(DebugFlags state) {
        resources.add(state);
    }

    List<DebugFlags> getResources() {
        // Returns the live list, not a copy; later adds show in it.
        return resources;
    }
}
