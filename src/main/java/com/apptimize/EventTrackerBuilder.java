package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Builds an EventTracker: the owner's methods that may be called again by name.
final class EventTrackerBuilder {
    private final Object owner;
    private final Map<String, Method> handlers = new HashMap<String, Method>();

    EventTrackerBuilder(Object owner) {
        this.owner = owner;
    }

    EventTrackerBuilder addHandler(String name, Method method) {
        // Made accessible when added, so private methods can be invoked later by name.
        method.setAccessible(true);
        handlers.put(name, method);
        return this;
    }

    // The tracker is registered with this process's hub under its owner's name, for the calls that other processes report.
    EventTracker build(TaskFactory taskFactory) {
        EventTracker tracker = new EventTracker(owner, handlers);
        // Without a tracker map the tracker is still returned, just not registered.
        if (Apptimize.trackers != null) {
            Apptimize.trackers.put(owner.getClass().getName(), tracker);
        }
        return tracker;
    }
}
