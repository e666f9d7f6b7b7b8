/*
 * Records an intercepted call as an event named by the first argument. The second argument, when
 * present, is stored under the single key given at construction, and the event is tagged with the
 * configured source.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class ExtraValueHandler extends ProxyHandler {
    final ApiSyncer syncer;
    final String extraValueKey;
    final EventSource source;

    ExtraValueHandler(ApiSyncer syncer, String extraValueKey, EventSource source) {
        this.syncer = syncer;
        this.extraValueKey = extraValueKey;
        this.source = source;
    }

    @Override
    public void onCall(Method method, Object proxy, Object[] args) {
        final String name = (String) args[0];

        final Map<String, Object> eventProperties = new HashMap<>();
        // A null value records the event with no properties rather than with a null entry.
        if (args[1] != null) {
            eventProperties.put(extraValueKey, args[1]);
        }
        syncer.sessionManager.recordEvent(name, source, eventProperties);
    }
}
