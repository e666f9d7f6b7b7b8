/*
 * Builds JSON messages for the dashboard and hands them to the connection manager, which sends or
 * queues them; with no connection manager, every send is dropped. A message carries its type, the
 * identifier last set from the dashboard's JSON, and an optional value under the type's own key.
 * Screen work goes through the activity dispatcher and image requests through the background
 * queue, each wrapped in a small task that calls back here.
 */
package com.apptimize;

import android.app.Activity;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/** The view side's link to the dashboard: it tells the dashboard when the screen changed, which screen it is, and which images it needs. */
class LoadListener {
    static final String logTag = LoadListener.class.getSimpleName();
    private static final String[] keys = {"", "", "", "", ""};
    final ViewTracker viewTracker;
    final ConnectionManager connectionManager;
    final ConfigStorage storage;
    final ActivityDispatcher dispatcher;
    private String identifier;
    final CaptureHost captureHost = new CaptureHost();

    LoadListener(ViewTracker viewTracker, ConnectionManager connectionManager, ConfigStorage storage, ActivityDispatcher dispatcher) {
        this.viewTracker = viewTracker;
        this.connectionManager = connectionManager;
        this.storage = storage;
        this.dispatcher = dispatcher;
        if (connectionManager != null) {
            // The callback gets this listener, so the connection's events can reach it.
            connectionManager.addListener(new LoadListenerCallback(this));
        }
    }

    synchronized void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    void notifyChanged() {
        send(keys[0], null);
    }

    void applyJson(JSONObject json) {
        // The identifier is set before the notice, so the notice carries it.
        setIdentifier(json.optString(keys[1]));
        notifyChanged();
    }

    void requestImage(URI uri) {
        BackgroundQueue.post(new ReportUriTask(this, uri));
    }

    void requestScreen() {
        dispatcher.dispatch(new ShowActivityListener(this));
    }

    void showActivity(Activity activity) {
        if (connectionManager == null) {
            return;
        }
        send(keys[3], viewTracker.describeActivity(activity));
        CaptureState frame = captureHost.capture(activity.getWindow().getDecorView());
        // A frame without bounds is not sent, though the screen description already was.
        if (frame.bounds != null) {
            try {
                send(captureHost.toJson(frame));
            } catch (JSONException e) {
                Logger.logWarning(logTag, keys[3], e);
            }
        }
    }

    private void send(String type, Object value) {
        if (connectionManager == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put(keys[4], type);
            // putOpt skips null values, so with no identifier and no value the message holds only
            // its type.
            json.putOpt(keys[1], identifier);
            json.putOpt(type, value);
            send(json);
        } catch (JSONException e) {
            Logger.logWarning(logTag, type, e);
        }
    }

    void send(JSONObject json) {
        if (connectionManager != null) {
            connectionManager.sendOrQueue(json);
        }
    }
}
