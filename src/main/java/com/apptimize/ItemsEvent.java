package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** An event that carries a list of items (variant overrides). */
class ItemsEvent extends BaseEvent {
    private final List<Component> items;

    ItemsEvent(ItemsBuilder<?> builder) {
        super(builder);
        // The builder's list is kept as is, not copied, so later changes to it show in the written
        // JSON.
        this.items = builder.items;
    }

    @Override
    JSONObject writeJson(JSONObject json) throws JSONException {
        return super.writeJson(json).put("items", Component.toJsonArray(items));
    }
}
