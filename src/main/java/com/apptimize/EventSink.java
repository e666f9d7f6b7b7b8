package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** Takes the analytics events and the answers to their uploads, in order, on its own thread. */
interface EventSink {
    void stop();

    boolean isStopped();

    void pauseQueue();

    void resumeQueue();

    void postUserId(String userId);

    void postEvent(BaseEvent event, FlushReason flush);

    /**
     * An upload's answers, one JSON object each, come with the connection that carried them.
     */
    void postResponse(List<JSONObject> responses, HttpURLConnection connection);

    void flush();

    void scheduleRelease(Set<EventSource> sources);
}
