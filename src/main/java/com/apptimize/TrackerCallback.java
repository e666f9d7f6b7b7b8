package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Builds an EventTracker: the owner's methods that may be called again by name.
final class TrackerCallback {
    private final Object owner;
    private final Map<String, Method> handlers = new HashMap<String, Method>();

    TrackerCallback(Object owner) {
        this.owner = owner;
    }

    TrackerCallback addHandler(String name, Method method) {
        method.setAccessible(true);
        handlers.put(name, method);
        return this;
    }

    EventTracker build(TaskFactory taskFactory) {
        return new EventTracker(owner, handlers);
    }
}
