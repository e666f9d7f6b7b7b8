package com.apptimize;

/** The library's running core: whether it may run, and the results that it keeps. */
class SdkCore {
    private static final SdkCore instance = new SdkCore();
    volatile LocalStore localStore;

    static SdkCore getInstance() {
        return instance;
    }

    static boolean isRunnable() {
        return ApptimizeCore.canRun();
    }

    /**
     * localStore must be set before this is called, or this throws NullPointerException.
     */
    ConfigSource getConfig() {
        return localStore.getConfigSource();
    }
}
