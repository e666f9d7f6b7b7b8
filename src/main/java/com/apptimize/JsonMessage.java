package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/** A change that sets one property of the view at a path of components to a JSON value. */
class JsonMessage extends Component {
    final List<Component> path;
    private final String type;
    private final Object value;

    JsonMessage(List<Component> path, String type, Object value) {
        // Starts from an empty JSON object; the path, type and value are held in fields outside
        // it.
        super(new JSONObject());
        this.path = path;
        this.type = type;
        this.value = value;
    }

    String getType() {
        return type;
    }

    Object getValue() {
        return value;
    }

    /**
     * The runtime class of the value, or null when the value is null.
     */
    Object getSubtype() {
        return value == null ? null : value.getClass();
    }
}
