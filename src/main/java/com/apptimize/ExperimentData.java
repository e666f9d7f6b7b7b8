package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A named block of experiment items with its data, written as a KeysJsonObject. */
class ExperimentData {
    final String name;
    final List<ListItem> items;
    final Object data;

    ExperimentData(String name, List<ListItem> items, Object data) {
        this.name = name;
        this.items = items;
        this.data = data;
    }

    JSONObject toJson() throws JSONException {
        return new KeysJsonObject(this);
    }
}
