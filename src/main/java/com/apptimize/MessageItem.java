package com.apptimize;

import org.json.JSONObject;

/** A state of a test that carries changes. */
class MessageItem extends DebugFlags {
    private final ListItem item;

    MessageItem(JSONObject json, ListItem item) {
        super(json);
        this.item = item;
    }

    ListItem getChanges() {
        return item;
    }
}
