/*
 * Callback that applies previously captured config state once its step succeeds. On success it
 * logs, hands the captured metadata, results, meta-metadata, forced variants and filter state to
 * ConfigSyncManager.applyIfNewer, and then reports success to the completion callback. On failure
 * it logs and passes the failure on without applying anything. Every input is fixed in final
 * fields at construction, so the apply always uses the objects passed to the constructor.
 */
package com.apptimize;

import java.util.Set;

class MetaDataRefreshCallback extends Callback {
    final ConfigSyncManager configSyncManager;
    final Fetch metaMetaDataManager;
    final LoadRequest metaData;
    final ConfigSource resultsV3;
    final StartupEvent metaMetaData;
    final Set variantsForced;
    final boolean variantsForcedShowHotfixes;
    final Request filterState;
    final Callback completionCallback;

    MetaDataRefreshCallback(
        ConfigSyncManager configSyncManager,
        Fetch metaMetaDataManager,
        LoadRequest metaData,
        ConfigSource resultsV3,
        StartupEvent metaMetaData,
        Set variantsForced,
        boolean variantsForcedShowHotfixes,
        Request filterState,
        Callback completionCallback) {
        this.configSyncManager = configSyncManager;
        this.metaMetaDataManager = metaMetaDataManager;
        this.metaData = metaData;
        this.resultsV3 = resultsV3;
        this.metaMetaData = metaMetaData;
        this.variantsForced = variantsForced;
        this.variantsForcedShowHotfixes = variantsForcedShowHotfixes;
        this.filterState = filterState;
        this.completionCallback = completionCallback;
    }

    @Override
    public void onSuccess() {
        Logger.logDebug(ConfigSyncManager.logTag, logMessages[0]);
        // Runs before completionCallback is notified, so the next step sees the result. Its return
        // value is not checked, so completion is reported as success whatever it decides.
        configSyncManager.applyIfNewer(
            metaMetaDataManager,
            metaData,
            resultsV3,
            metaMetaData,
            variantsForced,
            variantsForcedShowHotfixes,
            filterState
        );
        completionCallback.onSuccess();
    }

    @Override
    public void onFailure() {
        Logger.logDebug(ConfigSyncManager.logTag, logMessages[1]);
        completionCallback.onFailure();
    }

    /**
     * Index 0 is logged on success and index 1 on failure.
     */
    private static final String[] logMessages;
    static {
        String[] msgs = new String[2];

        msgs[0] = "".intern();
        msgs[1] = "".intern();

        logMessages = msgs;
    }
}
