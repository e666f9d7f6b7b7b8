package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Marks the start of a user's events after a change of user id. */
class UserStartEvent extends BaseEvent {
    private String newUserId;

    UserStartEvent(UserStartEventFactory builder) {
        super(builder);
    }

    void setNewUserId(String newUserId) { this.newUserId = newUserId; }

    @Override
    JSONObject writeJson(JSONObject json) throws JSONException {
        // If setNewUserId was never called, put with null leaves the key out.
        return super.writeJson(json).put("newUser", newUserId);
    }
}
