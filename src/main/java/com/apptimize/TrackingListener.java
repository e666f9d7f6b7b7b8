package com.apptimize;

import java.util.Map;

/** Told of each test that the user takes part in and of each event that is tracked. */
interface TrackingListener {
    void onParticipated(long testId);

    /**
     * source tells where the event came from; properties go with it.
     */
    void onEvent(String name, EventSource source, Map<String, Object> properties);
}
