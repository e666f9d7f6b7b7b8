package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Semaphore;

// The owner's state-changing calls by name, and the checksum of the owner's state last reported.
final class EventTracker {
    private final Object owner;
    private final Map<String, Method> handlers;
    private long checksum;
    private final Semaphore latch = new Semaphore(0);

    EventTracker(Object owner, Map<String, Method> handlers) {
        this.owner = owner;
        this.handlers = handlers;
    }

    // Keeps the checksum and tells the other processes of the call, through this process's hub.
    synchronized void report(String name, long checksum, Object... args) {
        // The checksum is kept even without a hub; only the name and checksum are sent.
        this.checksum = checksum;
        MessengerBridge hub = Apptimize.getMessengerBridge();
        if (hub != null) {
            hub.sendEvent(name, checksum);
        }
    }

    synchronized void reset(long checksum) {
        this.checksum = checksum;
    }

    // Runs the named call on the owner as another process ran it; returns the checksum it leaves here.
    synchronized long startTimeFor(String name, Object[] args) {
        // A name with no handler runs nothing and just returns the kept checksum.
        Method handler = handlers.get(name);
        if (handler != null) {
            try {
                handler.invoke(owner, args);
            } catch (ReflectiveOperationException e) {
                Logger.logError(EventTracker.class.getSimpleName(), name, e);
            }
        }
        return checksum;
    }

    Semaphore getLatch() {
        return latch;
    }
}
