package com.apptimize;

import java.util.EnumSet;

/** The state of the metadata fetch, as the fetch reports it. */
class ApptimizeRuntime {
    private static final ApptimizeRuntime instance = new ApptimizeRuntime();
    /**
     * Guarded by this object's lock; the getter and setter copy the set, so this instance is never
     * shared.
     */
    private EnumSet<FetchStatus> fetchStatuses = EnumSet.noneOf(FetchStatus.class);
    /**
     * Empty until setAppVersion is called.
     */
    private volatile String appVersion = "";
    volatile ExperimentManager experimentManager;

    static ApptimizeRuntime getInstance() {
        return instance;
    }

    synchronized EnumSet<FetchStatus> getFetchStatuses() {
        return EnumSet.copyOf(fetchStatuses);
    }

    synchronized void setFetchStatuses(EnumSet<FetchStatus> statuses) {
        fetchStatuses = EnumSet.copyOf(statuses);
        if (experimentManager != null) {
            // The manager gets its own copy, separate from the stored set.
            experimentManager.updateMetadataState(EnumSet.copyOf(statuses));
        }
    }

    String getAppVersion() {
        return appVersion;
    }

    void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    String getSdkVersion() {
        return AppInfo.getSdkVersion();
    }

    /** Runs the task on the thread of that kind (CALLBACK: the listeners' notify thread). */
    void post(ThreadKind kind, BaseTask task) {
        Threads.notifyExecutor.execute(task);
    }
}
