package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// The event trackers of the app keys that this process runs, for the hub; and the code's flags.
class BuildFlags {
    static int debugLevel = 0;
    static int mode = 0;

    private final Map<String, EventTracker> trackers = new HashMap<>();

    /**
     * One tracker per app key; putting a key that is already there replaces its tracker.
     */
    synchronized void put(String appKey, EventTracker tracker) {
        trackers.put(appKey, tracker);
    }

    /**
     * Null when no tracker was put for this key.
     */
    synchronized EventTracker trackerFor(String appKey) {
        return trackers.get(appKey);
    }
}
