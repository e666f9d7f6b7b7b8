/*
 * Holds a fixed list of sample ranges, each with a lower and an upper bound, read from and written
 * to JSON as an array of two-element arrays.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** The sample ranges of an ExperimentConfig. */
class Targeting {
    private final List<SampleRange> ranges;

    private Targeting(List<SampleRange> ranges) {
        // Wrapped read-only so that getRanges can hand out the list directly.
        this.ranges = Collections.unmodifiableList(ranges);
    }

    static Targeting empty() {
        return new Targeting(new ArrayList<SampleRange>());
    }

    static Targeting fromJson(JSONArray json) throws JSONException {
        List<SampleRange> ranges = new ArrayList<SampleRange>();
        for (int i = 0; i < json.length(); i++) {
            // Each entry must be an array with ints at indexes 0 and 1; extra elements are
            // ignored, and a missing or non-numeric bound throws. For example, [[0,50],[50,100]]
            // gives two ranges.
            JSONArray range = json.getJSONArray(i);
            ranges.add(new SampleRange(range.getInt(0), range.getInt(1)));
        }
        return new Targeting(ranges);
    }

    JSONArray toJson() {
        JSONArray json = new JSONArray();
        for (SampleRange range : ranges) {
            json.put(new JSONArray().put(range.getLowerBound()).put(range.getUpperBound()));
        }
        return json;
    }

    List<SampleRange> getRanges() {
        return ranges;
    }
}
