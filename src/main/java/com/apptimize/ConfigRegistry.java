package com.apptimize;

/** The settings of the running library. */
class ConfigRegistry {
    /**
     * Volatile, so the last registered settings are seen on every thread.
     */
    private static volatile ConfigStorageReader settings;

    static void register(ConfigStorageReader current) {
        settings = current;
    }
}
