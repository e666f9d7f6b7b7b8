package com.apptimize;

import java.util.List;

/** Fetches ahead the resources that the active states use. */
interface ResourcePrefetcher {
    /**
     * Takes the states whose resources should be fetched ahead.
     */
    void prefetch(List<DebugFlags> resources);
}
