package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One entry of a batch sent to the dashboard: its time and the goals it matches and misses for the request. */
class BatchEntry extends JSONObject {
    private static final String[] keys = {"", "", ""};
    final ConnectionManager connectionManager;

    /**
     * All three values are put here, in this order, and a JSONException from any of them ends
     * construction. A null timestamp leaves its key out. connectionManager is only kept as a
     * field.
     */
    BatchEntry(ConnectionManager connectionManager, Long timestamp, ArrayProvider batch, Request request) throws JSONException {
        this.connectionManager = connectionManager;
        put(keys[0], timestamp);
        put(keys[1], batch.getEventsJson(request));
        put(keys[2], batch.getSessionsJson(request));
    }
}
