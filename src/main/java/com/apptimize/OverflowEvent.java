package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Marks that the queue was full and later events were dropped. */
class OverflowEvent extends BaseEvent {
    private int eventCount;

    OverflowEvent(OverflowEventFactory builder) {
        super(builder);
    }

    /**
     * Until this is called the count is written as 0.
     */
    void setEventCount(int eventCount) { this.eventCount = eventCount; }

    @Override
    JSONObject writeJson(JSONObject json) throws JSONException {
        return super.writeJson(json).put("count", eventCount);
    }
}
