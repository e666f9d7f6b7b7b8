package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** What a startup record holds: the fetched metadata, or a request whose config is built elsewhere. */
public abstract class LoadRequest {
    abstract int getSequenceNumber();

    abstract JSONObject toJson() throws JSONException;
}
