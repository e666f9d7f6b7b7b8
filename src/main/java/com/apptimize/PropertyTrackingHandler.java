/*
 * When onCall runs, builds event parameters from the properties kept for the receiver, overlaid
 * with the map passed as the first argument. It then asks the syncer for an event name and records
 * the event with the handler's source.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class PropertyTrackingHandler extends ProxyHandler {
    final Map<Object, Map<String, Object>> properties;
    final ApiSyncer apiSyncer;
    final EventSource source;

    PropertyTrackingHandler(ApiSyncer apiSyncer,
            Map<Object, Map<String, Object>> properties,
            EventSource source) {
        super();
        this.apiSyncer = apiSyncer;
        this.properties = properties;
        this.source = source;
    }

    @Override
    public void onCall(Method method,
            Object receiver,
            Object[] args) {
        if (!properties.containsKey(receiver)) {
            properties.put(receiver, new HashMap<String, Object>());
        }

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.putAll((Map<String, Object>) apiSyncer.receiverProperties.get(receiver));
        // Added last, the call's map wins on duplicate keys: stored {a:1} plus argument {a:2}
        // gives {a:2}.
        parameters.putAll((Map<String, Object>)args[0]);

        String eventName = apiSyncer.eventNameFor(receiver, parameters);
        apiSyncer.sessionManager.recordEvent(eventName, source, parameters);
    }
}
