package com.apptimize;

import java.util.Map;

/** A bridge to another analytics library found by reflection, that events are sent on to. */
interface ReflectionHook {
    boolean isEnabled();

    String getSourceName();

    void sendEvent(String eventName, Map<String, String> eventProperties);

    void sendEventList(String eventName, String[] values);
}
