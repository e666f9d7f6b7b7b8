/*
 * Holds one analytics event. Its type and source are fixed when it is built, and the user id,
 * sequence number, timestamps, session and attributes are stamped later through setters. writeJson
 * serializes it, and toJson wraps it with its sequence number.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** An analytics event: its type and source, stamped with the user id, sequence number and times. */
class BaseEvent {
    private final EventType type;
    private final EventSource source;
    private String userId;
    private long sequenceNumber;
    private long timestamp;
    private long recordedTime;
    private long wallTime;
    private String session;
    private Map<String, Object> attributes;

    /**
     * Only type and source come from the builder. Every other field stays 0 or null until its
     * setter runs, so stamping has to happen before writeJson.
     */
    BaseEvent(EventBuilder<?, ?> builder) {
        this.type = builder.type;
        this.source = builder.source;
    }

    EventType getType() { return type; }
    EventSource getSource() { return source; }
    void setUserId(String userId) { this.userId = userId; }
    void setSequenceNumber(long sequenceNumber) { this.sequenceNumber = sequenceNumber; }
    void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    long getRecordedTime() { return recordedTime; }
    /**
     * Despite its name, this sets recordedTime, the value getRecordedTime returns.
     */
    void setEventTime(long recordedTime) { this.recordedTime = recordedTime; }
    long getWallTime() { return wallTime; }
    void setWallTime(long wallTime) { this.wallTime = wallTime; }
    void setSession(String session) { this.session = session; }
    Map<String, Object> getAttributes() { return attributes; }
    void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }

    EventJson toJson() {
        return new EventJson(sequenceNumber, this);
    }

    /**
     * Fills the caller's JSONObject and returns that same object. Source and attributes are left
     * out when null. org.json removes a key put with a null value, so a null user id or session
     * produces no field either.
     */
    JSONObject writeJson(JSONObject json) throws JSONException {
        json.put("type", type.name());
        if (source != null) {
            json.put("source", source.getKey());
        }
        json.put(EventJson.SEQUENCE, sequenceNumber);
        json.put(EventJson.TIMESTAMP, timestamp);
        json.put("wall", wallTime);
        json.put(EventJson.USER_ID, userId);
        json.put("session", session);
        if (attributes != null) {
            json.put(EventJson.ATTRIBUTES, JsonConverter.toJsonObject(attributes));
        }
        return json;
    }
}
