/*
 * Records an intercepted call as an event: the first argument is the event name and the second an
 * optional Bundle whose entries are copied into a property map. The event is tagged with the
 * source given at construction and handed to the session manager.
 */
package com.apptimize;

import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class BundleHandler extends ProxyHandler {

    final ApiSyncer syncer;
    final EventSource source;

    BundleHandler(ApiSyncer syncer, EventSource source) {
        this.syncer = syncer;
        this.source = source;
    }

    @Override
    public void onCall(Method method, Object proxy, Object[] args) {
        int guard = ApiSyncer.guard;
        final Map<String, Object> props = new HashMap<>();
        final String name = (String) args[0];

        // TextUtils.isEmpty is true for null as well as for a zero-length name, so either one
        // drops the call and records nothing.
        if (TextUtils.isEmpty(name)) {
            return;
        }

        // A null Bundle still records the event, with an empty property map.
        if (args[1] != null) {
            Bundle bundle = (Bundle) args[1];
            for (String key : bundle.keySet()) {
                props.put(key, bundle.get(key));
                if (guard != 0) {
                    break;
                }
            }
        }
        syncer.sessionManager.recordEvent(name, source, props);
    }
}
