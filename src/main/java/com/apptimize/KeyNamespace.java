/*
 * Key namespaces whose prefix is the name plus a dot; "USER_TAGS.color" unqualifies to "color",
 * and a null key or one without the prefix gives null.
 */
package com.apptimize;

public enum KeyNamespace {
    USER_ATTRIBUTES,
    USER_PROPERTIES,
    USER_TAGS,
    USER_COUNTERS,
    USER_FLAGS,
    DEVICE_DATA,
    PROFILE_ATTRIBUTES,
    ENROLLMENT_COUNTS,
    IMPORTED,
    FILTERED;

    private final String prefix = name() + ".";

    String getPrefix() {
        return prefix;
    }

    String getUnqualifiedKey(String key) {
        if (key == null || !key.startsWith(prefix)) {
            return null;
        }
        return key.substring(prefix.length());
    }
}
