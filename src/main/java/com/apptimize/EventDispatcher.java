package com.apptimize;

import java.util.Map;

// Reports the library's own diagnostic events with their details.
class EventDispatcher {
    static final String TAG = EventDispatcher.class.getSimpleName();

    void dispatch(GlobalEvents event, Map<String, ?> details) {
        // The details map follows the event name in its toString form.
        Logger.logWarning(TAG, event.name() + details);
    }
}
