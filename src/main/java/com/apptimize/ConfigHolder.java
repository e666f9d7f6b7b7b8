package com.apptimize;

/** The environment of the running library. */
class ConfigHolder {
    /**
     * Volatile, so a set on one thread is seen by readers on others.
     */
    private static volatile AppConfig config;

    static void set(AppConfig current) {
        config = current;
    }
}
