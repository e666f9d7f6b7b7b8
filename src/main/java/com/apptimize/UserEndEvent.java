package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Marks the end of the previous user's events after a change of user id. */
class UserEndEvent extends BaseEvent {
    private String previousUserId;

    UserEndEvent(UserEndEventFactory builder) {
        super(builder);
    }

    void setPreviousUserId(String previousUserId) { this.previousUserId = previousUserId; }

    @Override
    JSONObject writeJson(JSONObject json) throws JSONException {
        // If setPreviousUserId was never called, put with null leaves the key out.
        return super.writeJson(json).put("previousUser", previousUserId);
    }
}
