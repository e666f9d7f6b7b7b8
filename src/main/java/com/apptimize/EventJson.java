/*
 * Pairs a stored event with its id and writes its JSON through the event itself; static helpers
 * read the sequence number, timestamp, attributes and user id back from a stored JSON object.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A queued analytics event as it is stored: its sequence number (id) and its JSON form. */
class EventJson {
    static final String SEQUENCE = "seq";
    static final String TIMESTAMP = "ts";
    static final String ATTRIBUTES = "attrs";
    static final String USER_ID = "user";

    static boolean controlFlag;
    static boolean shortCircuit;
    static boolean passThrough;
    static final Map<String, EventSource> typesByPrefix = new HashMap<>();

    static {
        // Maps each event source's V3 prefix to its source; if two sources share a prefix, the
        // later one wins.
        for (EventSource source : EventSource.values()) {
            typesByPrefix.put(source.getV3Prefix(), source);
        }
    }

    final long id;
    private final BaseEvent event;

    EventJson(long id, BaseEvent event) {
        this.id = id;
        this.event = event;
    }

    JSONObject toJson() throws JSONException {
        return event.writeJson(new JSONObject());
    }

    static long idOf(JSONObject json) throws JSONException {
        // Reads the same key as readSequenceNumber; a missing or non-numeric value throws
        // JSONException.
        return json.getLong(SEQUENCE);
    }

    static long readSequenceNumber(JSONObject json) throws JSONException {
        return json.getLong(SEQUENCE);
    }

    static long readTimestamp(JSONObject json) {
        // A missing or non-numeric timestamp reads as 0.
        return json.optLong(TIMESTAMP);
    }

    static Map<String, Object> readAttributes(JSONObject json) throws JSONException {
        JSONObject attributes = json.optJSONObject(ATTRIBUTES);
        // Missing attributes give a new, empty, mutable map rather than null.
        return attributes == null ? new HashMap<String, Object>() : JsonConverter.toStringMap(attributes);
    }

    static String readUserId(JSONObject json) {
        // An absent user key and a JSON null both give null.
        return json.isNull(USER_ID) ? null : json.optString(USER_ID);
    }
}
