package com.apptimize;

/** Set when the library's static state is to start from blank. */
class ConfigLock {
    /**
     * Private and static: one value for the whole process.
     */
    private static boolean locked;

    static boolean isLocked() {
        return locked;
    }
}
