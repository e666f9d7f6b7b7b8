/*
 * Parses a string into a JSONObject, throwing JSONException when the text is not one.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonObjectStoreImpl implements Serializer<JSONObject> {
    @Override
    public JSONObject parse(String content) throws JSONException {
        return new JSONObject(content);
    }
}
