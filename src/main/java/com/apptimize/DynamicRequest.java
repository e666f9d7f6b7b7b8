/*
 * A load request carrying a sequence number and rule entries; its JSON form holds the number and
 * an array with the state JSON of each entry, in the entries' order.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A startup record's request whose states are given as entries rather than as metadata. */
class DynamicRequest extends LoadRequest {
    private static final String[] keys = {"sequenceNumber", "entries"};
    private final int sequenceNumber;
    private final List<RuleEntry> entries;

    DynamicRequest(int sequenceNumber, List<RuleEntry> entries) {
        this.sequenceNumber = sequenceNumber;
        this.entries = entries;
    }

    List<RuleEntry> getEntries() {
        return entries;
    }

    @Override
    int getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (RuleEntry entry : entries) {
            // Only the state of each entry goes into the array.
            array.put(entry.getState().toJson());
        }
        return new JSONObject().put(keys[0], sequenceNumber).put(keys[1], array);
    }
}
