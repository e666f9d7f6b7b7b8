/*
 * Runs one metadata fetch on the calling thread. When offline it makes no request; otherwise it
 * runs a UrlSubmitTask over the single server URL. The tasks it starts call back into the handle,
 * record and finish methods. The outcome is kept in status, while the refresh-running and
 * out-of-date flags go into the shared runtime's fetch-status set.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/** Fetches the metadata from the server, unless offline, and hands it to the sync part. */
class MetadataFetcher {
    static final String TAG = MetadataFetcher.class.getSimpleName();
    final AppConfig config;
    final ConfigRecorder uploader;
    final ApiClient fetcher;
    private final ConnectivityMonitor connectivity;
    private final String serverUrl;
    /**
     * Null until something sets an outcome.
     */
    final AtomicReference<FetchStatus> status = new AtomicReference<>();
    ResponseHandler responseHandler;

    /** Looks at a fetched response before it is parsed. */
    interface ResponseHandler {
        void handle(JSONObject response);

        boolean isFailed();
    }

    MetadataFetcher(AppConfig config, ConfigRecorder uploader, ApiClient apiClient, ConnectivityMonitor connectivity, String serverUrl) {
        this.config = config;
        this.uploader = uploader;
        this.fetcher = apiClient;
        this.connectivity = connectivity;
        this.serverUrl = serverUrl;
    }

    /** Fetches the metadata now, on the calling thread; returns how it ended. */
    FetchStatus fetch() {
        if (connectivity.isNetworkOffline()) {
            status.set(FetchStatus.CANCELLED);
            // Returns CANCELLED without any network request.
            return status.get();
        }
        List<String> urls = Collections.singletonList(serverUrl);
        // The task runs here on the calling thread before status is read. Its hash argument is the
        // hex form of the URL list's hashCode.
        new UrlSubmitTask(this, urls, fetcher, Integer.toHexString(urls.hashCode())).run();
        return status.get();
    }

    void refreshState() {
        // Paired with finishRequest, which clears the same flag.
        setFlag(FetchStatus.REFRESH_RUNNING, true);
    }

    void recordResponse() {
        setFlag(FetchStatus.OUT_OF_DATE, false);
    }

    void recordFailure() {
        setFlag(FetchStatus.OUT_OF_DATE, true);
    }

    void handleResponse(JSONObject response, HttpURLConnection connection, String urlsHash) {
        new ApiResponseTask(this, response, connection, urlsHash).run();
    }

    void handleErrorResponse(HttpURLConnection connection) {
        // When no connection is given, an empty message is logged.
        Logger.logImportantWarning(TAG, connection == null ? "" : String.valueOf(connection.getURL()));
    }

    void handleCancelled() {
        complete(false);
    }

    void handleFinished() {
        complete(true);
    }

    void finishRequest() {
        setFlag(FetchStatus.REFRESH_RUNNING, false);
    }

    void complete(boolean success) {
        if (!success) {
            // Only SUCCESS is turned into ERROR; any other status, such as CANCELLED, is left as
            // it was.
            status.compareAndSet(FetchStatus.SUCCESS, FetchStatus.ERROR);
        }
        Logger.logImportantDebug(TAG, String.valueOf(status.get()));
    }

    /**
     * Reads the runtime's set, edits it, and stores it back through setFetchStatuses.
     */
    private static void setFlag(FetchStatus flag, boolean on) {
        ApptimizeRuntime runtime = ApptimizeRuntime.getInstance();
        EnumSet<FetchStatus> statuses = runtime.getFetchStatuses();
        if (on) {
            statuses.add(flag);
        } else {
            statuses.remove(flag);
        }
        runtime.setFetchStatuses(statuses);
    }
}
