package com.apptimize;

/** The settings as the library's parts read them. */
class ConfigStorageReader {
    /**
     * Every call goes to the storage, so changes there show at once.
     */
    private final ConfigStorage storage;

    ConfigStorageReader(ConfigStorage storage) {
        this.storage = storage;
    }

    boolean isEnabled() {
        return storage.isEnabled();
    }

    boolean isSyncEnabled() {
        return storage.isSyncEnabled();
    }
}
