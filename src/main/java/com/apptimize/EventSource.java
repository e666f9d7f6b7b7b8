/*
 * Lists the event sources; each carries a one-letter v3 prefix, and its key is its name in
 * lowercase under the US locale.
 */
package com.apptimize;

import java.util.Locale;

enum EventSource {
    DEFAULT("d"),
    CUSTOM("c"),
    LIFECYCLE("l"),
    SESSION("s"),
    SCREEN_VIEW("v"),
    TOUCH("t");

    private final String v3Prefix;

    EventSource(String v3Prefix) {
        this.v3Prefix = v3Prefix;
    }

    String getKey() {
        return name().toLowerCase(Locale.US);
    }

    String getV3Prefix() {
        return v3Prefix;
    }
}
