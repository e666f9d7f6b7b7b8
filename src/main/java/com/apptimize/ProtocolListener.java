package com.apptimize;

/** The dashboard side of a ConnectionManager, as its listeners reach it. */
class ProtocolListener {
    final ConnectionManager connectionManager;

    ProtocolListener(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }
}
