/*
 * Records an event named by onCall's first argument, tagged with the handler's source and given a
 * fresh, empty parameter map; the other arguments are ignored.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class TrackEventHandler extends ProxyHandler {
    final EventSource source;
    final ApiSyncer apiSyncer;

    TrackEventHandler(ApiSyncer apiSyncer, EventSource source) {

        this.apiSyncer = apiSyncer;
        this.source = source;
    }

    @Override
    public void onCall(Method method, Object receiver, Object[] args) {
        String eventName = (String)args[0];
        Map<String, Object> parameters = new HashMap<String, Object>();
        apiSyncer.sessionManager.recordEvent(eventName, source, parameters);
    }
}
