package com.apptimize;

import org.json.JSONArray;

public interface ArrayProvider extends Jsonable {

    JSONArray getSessionsJson(Request request);

    JSONArray getEventsJson(Request request);

    Long getTimestamp();

}
