package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the dashboard connection (the Transport that ConnectionManager talks to the dashboard through).
 * It hands the library the messages that a test gives it (receive) and keeps what the library sends (sent).
 */
public class Transport {
    static volatile Transport last;

    final String sessionId;
    final HttpRequestFactory requestFactory;
    final TransportCallback callback;
    final AppConfig options;
    final List<JSONObject> sent = new CopyOnWriteArrayList<>();
    final ConnectionController controller;

    Transport(String sessionId, HttpRequestFactory requestFactory, TransportCallback callback, AppConfig options) {
        this.sessionId = sessionId;
        this.requestFactory = requestFactory;
        this.callback = callback;
        this.options = options;
        this.controller = new ConnectionController(options.getTaskFactory());
        last = this;
    }

    void open() {
        controller.open();
    }

    void close() {
        controller.close();
    }

    void reset() {
        controller.close();
    }

    boolean isConnected() {
        return controller.state == ConnectionState.ACTIVE;
    }

    void send(JSONObject json) {
        sent.add(json);
    }

    String getServer() {
        return ServerConfig.getDefaultServer();
    }

    /** A message from the dashboard. */
    void receive(JSONObject message) {
        callback.onMessage(message);
    }
}
