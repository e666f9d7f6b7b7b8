package com.apptimize;

import java.util.Map;

/** Sends each event that the app tracks, and each test whose variable the app reads, to the dashboard. */
class TrackingCallback implements TrackingListener {
    final ConnectionManager connectionManager;

    TrackingCallback(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Override
    public void onParticipated(long testId) {
        // Each time the user takes part in a test, its duration is sent to the dashboard.
        connectionManager.sendDuration(testId);
    }

    @Override
    public void onEvent(String name, EventSource source, Map<String, Object> properties) {
        // Passes the event on unchanged, properties included.
        connectionManager.sendEventWithProperties(name, source, properties);
    }
}
