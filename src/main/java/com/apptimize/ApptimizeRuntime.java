package com.apptimize;

import java.util.EnumSet;

/** The state of the metadata fetch, as the fetch reports it. */
class ApptimizeRuntime {
    private static final ApptimizeRuntime instance = new ApptimizeRuntime();
    private EnumSet<FetchStatus> fetchStatuses = EnumSet.noneOf(FetchStatus.class);

    static ApptimizeRuntime getInstance() {
        return instance;
    }

    synchronized EnumSet<FetchStatus> getFetchStatuses() {
        return EnumSet.copyOf(fetchStatuses);
    }

    synchronized void setFetchStatuses(EnumSet<FetchStatus> statuses) {
        fetchStatuses = EnumSet.copyOf(statuses);
    }
}
