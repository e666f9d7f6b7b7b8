package com.apptimize;

import org.json.JSONObject;

/** Handles the dashboard's commands that ConnectionManager routes to it by message type. */
interface CommandHandler {
    /**
     * refresh takes nothing; every other command gets the message's JSON.
     */
    void refresh();

    void handleRequest(JSONObject json);

    void applyUpdate(JSONObject json);

    void executeCommand(JSONObject json);

    void processQuery(JSONObject json);

    void loadState(JSONObject json);

    void handleEvent(JSONObject json);
}
