/*
 * Serializer that parses the content into an org.json JSONArray, letting any JSONException reach
 * the caller.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonArrayParser implements Serializer<JSONArray> {
    @Override
    public JSONArray parse(String content) throws JSONException {
        return new JSONArray(content);
    }
}
