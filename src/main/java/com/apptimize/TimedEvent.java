/*
 * Adds a start and end time, both taken from the builder, to a base event and writes them as start
 * and end on top of the base event's JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** An event that covers a span of time. */
class TimedEvent extends BaseEvent {
    long startTime;
    long endTime;

    TimedEvent(TimedBuilder<?> builder) {
        super(builder);
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
    }

    @Override
    JSONObject writeJson(JSONObject json) throws JSONException {
        return super.writeJson(json).put("start", startTime).put("end", endTime);
    }
}
