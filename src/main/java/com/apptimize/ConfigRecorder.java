package com.apptimize;

/** Hands metadata to ConfigSyncManager with the user's state (ExperimentManager). */
interface ConfigRecorder {
    /**
     * This form has no callback; use trackEventWithCallback to learn the result.
     */
    void trackEventSimple(MetaData metaData, String name, String category, boolean important);

    void trackEventWithCallback(MetaData metaData, String name, String category, Callback callback);
}
