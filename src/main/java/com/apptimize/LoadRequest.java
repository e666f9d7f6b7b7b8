package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** What a startup record holds: the fetched metadata, or a request whose config is built elsewhere. */
public abstract class LoadRequest {
    abstract int getSequenceNumber();

    abstract JSONObject toJson() throws JSONException;

    // where the events of this record are uploaded; none unless the metadata names them
    List<JSONObject> getUploadTargets() {
        return null;
    }

    // the visual-change items of this record; none unless it holds states that carry changes
    List<ListItem> getItems() {
        // A new list on each call, so callers may add to it.
        return new ArrayList<ListItem>();
    }
}
