package com.apptimize;

import java.util.Properties;

/** What the app's properties say of pairing with the dashboard. */
class PairingPolicy {
    private static final String[] keys = {"", ""};

    /** The properties' setting for device pairing, or null where they have none. */
    static Boolean parseOverride(Properties properties) {
        String value = properties.getProperty(keys[0]);
        // Any value but a case-insensitive "true" reads as false; only an absent key gives null.
        return value == null ? null : Boolean.valueOf(value);
    }

    static boolean isPairingDisabled(Properties properties) {
        // An absent key reads as false.
        return Boolean.parseBoolean(properties.getProperty(keys[1]));
    }
}
