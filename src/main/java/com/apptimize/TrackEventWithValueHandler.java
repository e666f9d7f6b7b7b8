/*
 * Records an event from onCall's arguments: the name first, the parameter map second, and an
 * optional extra value third, stored under the configured key.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class TrackEventWithValueHandler extends ProxyHandler {
    final ApiSyncer apiSyncer;
    final String extraValueKey;
    final EventSource source;

    TrackEventWithValueHandler(ApiSyncer apiSyncer, String extraValueKey, EventSource source) {
        super();
        this.apiSyncer = apiSyncer;
        this.extraValueKey = extraValueKey;
        this.source = source;
    }

    @Override
    public void onCall(Method method,
            Object receiver,
            Object[] args) {

        String eventName = (String)args[0];
        Map<String, Object> parameters = (Map<String, Object>)args[1];
        // A null map counts as empty.
        if (parameters == null) {
            parameters = new HashMap<String, Object>();
        }
        // Without a third value the map is passed as is; with one, ("buy", {a:1}, 5) records {a:1,
        // key:5}, where key is extraValueKey.
        if (args[2] != null) {
            /*
             * Copy the caller's map rather than mutating it.
             */
            parameters = new HashMap<String, Object>(parameters);
            parameters.put(extraValueKey, args[2]);
        }
        apiSyncer.sessionManager.recordEvent(eventName, source, parameters);
    }
}
