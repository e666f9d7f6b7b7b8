/*
 * Hooks methods of other analytics libraries, found by class name at run time, so their calls
 * reach handlers built around this syncer. Each hook method passes hook a class and method name
 * from the strings table, a fixed parameter list and a matching handler; hook counts each hook it
 * installs, and notifyReady logs that count.
 */
package com.apptimize;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Forwards the events that the app tracks with other analytics libraries to the event queue. */
class ApiSyncer {
    static final String TAG = ApiSyncer.class.getSimpleName();
    static int counter;
    static int guard;
    private static final String[] strings = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
    };

    final SessionManager sessionManager;
    /**
     * Passed as this same map to the property-tracking handler; it is keyed by object, each with
     * its own property map.
     */
    final Map<Object, Map<String, Object>> receiverProperties = new HashMap<>();
    private int hooked;

    ApiSyncer(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    // The library's class is looked up by name: where it is not there, its integration stays off.
    private void hook(String className, String methodName, Class<?>[] params, ProxyHandler handler) {
        Class<?> cls = MiscUtils.loadClassOrNull(className);
        if (cls == null) {
            Logger.logDebug(TAG, strings[0] + className);
            return;
        }
        try {
            // getMethod finds only public methods with exactly these parameter types, so a Double
            // parameter does not match a primitive double.
            ApptimizeCore.addHookOnceWithArgs(cls.getMethod(methodName, params), handler);
            hooked++;
        } catch (NoSuchMethodException e) {
            // A present class missing the method is logged as an important error, unlike an absent
            // class, and is not counted.
            Logger.logImportantError(TAG, strings[1] + methodName, e);
        }
    }

    String eventNameFor(Object receiver, Map<String, Object> properties) {
        // A missing key or a null value gives null; any other value is turned into text by
        // toString.
        Object name = properties.get(strings[18]);
        return name == null ? null : name.toString();
    }

    void hookBundleEvents() {
        hook(strings[2], strings[3], new Class<?>[] {String.class, Bundle.class},
                new BundleHandler(this, EventSource.DEFAULT));
    }

    void hookNamedEvents() {
        hook(strings[4], strings[5], new Class<?>[] {String.class}, new TrackEventHandler(this, EventSource.DEFAULT));
    }

    void hookEventsWithValue() {
        // The two value-carrying hooks also give their handler one more entry from the strings
        // table.
        hook(strings[6], strings[7], new Class<?>[] {String.class, Map.class, Double.class},
                new TrackEventWithValueHandler(this, strings[8], EventSource.DEFAULT));
    }

    void hookEventsWithExtraValue() {
        hook(strings[9], strings[10], new Class<?>[] {String.class, Double.class},
                new ExtraValueHandler(this, strings[11], EventSource.DEFAULT));
    }

    void hookJsonEvents() {
        hook(strings[12], strings[13], new Class<?>[] {String.class, JSONObject.class}, new JsonAttributesHandler(this));
    }

    void hookPropertyEvents() {
        hook(strings[14], strings[15], new Class<?>[] {Map.class},
                new PropertyTrackingHandler(this, receiverProperties, EventSource.DEFAULT));
    }

    // the analytics bridges are ExperimentManager's (its AnalyticsBridgeList): these steps have nothing of their own to do
    void checkUpdates() {
    }

    void clearPending() {
    }

    void notifyReady() {
        Logger.logInfo(TAG, strings[16] + hooked);
    }

    void finishInit() {
    }
}
