/*
 * Contract for an identified, JSON-serializable item that yields session and event JSON arrays for
 * a request.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

public interface ArrayProvider extends Jsonable {

    JSONArray getSessionsJson(Request request) throws JSONException;

    JSONArray getEventsJson(Request request) throws JSONException;

    Long getId();

}
