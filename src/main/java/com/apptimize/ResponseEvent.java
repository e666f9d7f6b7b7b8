/*
 * An event built by ResponseEventFactory, with chainable setters for the server time and the
 * sequence range; these values are added to the base event's JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Records the server's answer to an upload: its time and the sequence numbers it took. */
class ResponseEvent extends BaseEvent {
    /**
     * All three fields default to 0 and are written as 0 if they are never set.
     */
    private long serverTime;
    private long firstSequence;
    private long lastSequence;

    ResponseEvent(ResponseEventFactory builder) {
        super(builder);
    }

    ResponseEvent setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return this;
    }

    ResponseEvent setFirstSequence(long firstSequence) {
        this.firstSequence = firstSequence;
        return this;
    }

    ResponseEvent setLastSequence(long lastSequence) {
        this.lastSequence = lastSequence;
        return this;
    }

    @Override
    JSONObject writeJson(JSONObject json) throws JSONException {
        // The base fields are written first; these three keys are added after them and replace any
        // base entry with the same name.
        return super.writeJson(json).put("serverTime", serverTime)
                .put("first", firstSequence).put("last", lastSequence);
    }
}
