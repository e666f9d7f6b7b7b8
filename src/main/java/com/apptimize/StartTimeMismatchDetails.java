package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

// The details of a start-time mismatch between processes, as the hub reports it.
class StartTimeMismatchDetails extends HashMap<String, String> {
    private static final String[] keys = {"", "", "", "", ""};

    final MessengerHub hub;

    /**
     * metadata is flattened with Arrays.toString, so a null array gives "null" and nested arrays
     * print as references.
     */
    StartTimeMismatchDetails(MessengerHub hub, String appKey, String eventName, Object[] metadata, long startTime, long myStartTime) {
        this.hub = hub;
        put(keys[0], appKey);
        put(keys[1], eventName);
        put(keys[2], Arrays.toString(metadata));
        put(keys[3], String.valueOf(startTime));
        put(keys[4], String.valueOf(myStartTime));
    }
}
