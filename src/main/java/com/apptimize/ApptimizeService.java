/*
 * Holds the Messenger that MessengerProvider loads and runs three kinds of work for the attached
 * ExperimentManager. onConfigUpdated submits an environment refresh to the shared executor.
 * scheduleUpload queues one delayed UploadTask that calls the manager's sendPendingEvents. upload
 * posts one JSON body to the server URL. The manager and the pending upload are read and written
 * only inside synchronized methods, so they share this object's lock. attach must run before
 * scheduleUpload can do anything, and shutdown undoes it.
 */
package com.apptimize;

import android.os.Messenger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The library's service: it holds the hub's Messenger for the app's processes, and refreshes and
// uploads for the ExperimentManager attached to it.
class ApptimizeService {
    static final String TAG = ApptimizeService.class.getSimpleName();
    static final long UPLOAD_DELAY_MS = 1000;
    private static final String[] keys = {"", "", "", "", ""};

    final Messenger messenger;
    ExperimentManager manager;
    private final AppConfig env;
    private final String serverUrl;
    /**
     * The one upload that is scheduled or running; scheduleUpload reads it to decide whether a new
     * one is needed.
     */
    private ScheduledFuture<?> pendingUpload;

    ApptimizeService(AppConfig env, String serverUrl) {
        this.messenger = new MessengerProvider(this).load();
        this.env = env;
        this.serverUrl = serverUrl;
    }

    synchronized void attach(ExperimentManager manager) {
        this.manager = manager;
    }

    void onConfigUpdated() {
        Threads.executor.submit(new EnvironmentRefreshTask(this, env));
    }

    synchronized void scheduleUpload() {
        // Calls are coalesced: while an upload is still waiting or running, further calls do
        // nothing. A burst of ten calls within UPLOAD_DELAY_MS therefore sends one upload. With no
        // manager attached nothing is scheduled.
        if (manager == null || (pendingUpload != null && !pendingUpload.isDone())) {
            return;
        }
        pendingUpload = Threads.scheduler.schedule(new UploadTask(manager), UPLOAD_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    // Posts the events and the user's data to the server; gives the connection when the server took them.
    HttpURLConnection upload(List<JSONObject> deviceDataEvents, StartupEvent stored, ConfigSource configSource,
                             Map<String, Object> profile, Map<String, Object> deviceData, long version,
                             List<JSONObject> uploadables, Event config) {
        try {
            JSONObject body = new JSONObject();
            body.put(keys[0], new JSONArray(uploadables));
            body.put(keys[1], new JSONArray(deviceDataEvents));
            body.put(keys[2], new JSONObject(profile));
            body.put(keys[3], new JSONObject(deviceData));
            body.put(keys[4], version);
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Integer division keeps only the status class: 200 and 204 both give 2 and the
            // connection is returned, while 304/100 = 3 and 500/100 = 5 fall through to null.
            if (connection.getResponseCode() / 100 == 2) {
                return connection;
            }
        } catch (IOException | JSONException e) {
            // An I/O or JSON failure is logged against the server URL and reported to the caller
            // the same way as a non-2xx reply, as null.
            Logger.logError(TAG, serverUrl, e);
        }
        return null;
    }

    synchronized void shutdown() {
        if (pendingUpload != null) {
            // cancel(false) drops an upload that has not started yet but lets one that is already
            // running finish.
            pendingUpload.cancel(false);
        }
        // With the manager cleared, scheduleUpload returns early until attach is called again.
        manager = null;
    }

    static class UploadTask extends BaseTask {
        final ExperimentManager manager;

        UploadTask(ExperimentManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            manager.sendPendingEvents();
        }
    }
}
