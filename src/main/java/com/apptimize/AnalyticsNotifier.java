package com.apptimize;

import java.util.Map;

/** An analytics library that is told of the tests that the user runs. */
interface AnalyticsNotifier {
    boolean isEnabled();

    String getProviderId();

    void sendEvent(String name, Map<String, String> properties);

    void sendProperty(String name, String[] values);
}
