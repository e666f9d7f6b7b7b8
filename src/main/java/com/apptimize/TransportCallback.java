package com.apptimize;

import org.json.JSONObject;

/** Hands the messages that arrive on the dashboard connection to its ConnectionManager. */
class TransportCallback {
    final ConnectionManager connectionManager;

    TransportCallback(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    void onMessage(JSONObject json) {
        // Each message is handled with the manager's options as they are when it arrives.
        connectionManager.handleMessage(json, connectionManager.options);
    }
}
