package com.apptimize;

import org.json.JSONObject;

/** The dashboard side of a ConnectionManager, as its listeners reach it. */
class ProtocolListener {
    final ConnectionManager connectionManager;

    ProtocolListener(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    void send(JSONObject json) {
        connectionManager.sendOrQueue(json);
    }
}
