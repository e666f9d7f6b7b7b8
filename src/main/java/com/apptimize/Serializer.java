/*
 * Parses a string into a value of type T, and may throw JSONException.
 */
package com.apptimize;

import org.json.JSONException;

public interface Serializer<T> {
    T parse(String content) throws JSONException;
}
