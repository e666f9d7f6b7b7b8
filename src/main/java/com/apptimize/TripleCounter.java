/*
 * Holds three long counters in final fields, is serializable, and exports the values as a new JSON
 * object on each toJson call.
 */
package com.apptimize;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TripleCounter implements Serializable {

    private final long firstValue;
    private final long secondValue;
    private final long thirdValue;
    
    TripleCounter(long firstValue,
                    long secondValue,
                    long thirdValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    /**
     * Builds a fresh JSONObject on every call, so the returned object can be changed without
     * touching this counter.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", firstValue);
        json.put("", secondValue);
        json.put("", thirdValue);
        return json;
    }

    long getFirstValue() { return firstValue; }
    long getSecondValue() { return secondValue; }
    long getThirdValue() { return thirdValue; }

}
