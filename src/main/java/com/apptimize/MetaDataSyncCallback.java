/*
 * Callback that decides whether new meta-metadata for a given sequence number may replace what is
 * stored. On success it reads the stored meta-metadata and rejects the update, reporting failure,
 * when the stored entry is newer and carries the current label. Otherwise it stores the new
 * meta-metadata, passes the new metadata and previous results to ConfigSyncManager.processEvent
 * with the filter state stamped with this sequence number, and reports success. Failure is passed
 * straight on.
 */
package com.apptimize;

import java.util.Set;

class MetaDataSyncCallback extends Callback {
    final ConfigSyncManager configSyncManager;
    final Fetch metaMetaDataManager;
    final int sequenceNumber;
    final Callback completionCallback;
    final StartupEvent newMetaMetaData;
    final MetaData newMetaData;
    final ConfigSource previousResultsV3;
    final Set variantsForced;
    final boolean variantsForcedShowHotfixes;
    final Request filterState;

    MetaDataSyncCallback(
        ConfigSyncManager configSyncManager,
        Fetch metaMetaDataManager,
        int sequenceNumber,
        Callback completionCallback,
        StartupEvent newMetaMetaData,
        MetaData newMetaData,
        ConfigSource previousResultsV3,
        Set variantsForced,
        boolean variantsForcedShowHotfixes,
        Request filterState) {
        this.configSyncManager = configSyncManager;
        this.metaMetaDataManager = metaMetaDataManager;
        this.sequenceNumber = sequenceNumber;
        this.completionCallback = completionCallback;
        this.newMetaMetaData = newMetaMetaData;
        this.newMetaData = newMetaData;
        this.previousResultsV3 = previousResultsV3;
        this.variantsForced = variantsForced;
        this.variantsForcedShowHotfixes = variantsForcedShowHotfixes;
        this.filterState = filterState;
    }

    @Override
    public void onSuccess() {
        final StartupEvent currentMetaMetaData = this.metaMetaDataManager.getStored();

        // All four conditions must hold to reject. For example, a stored sequence of 7 with a
        // matching label rejects an update for 6, while an equal sequence number, a null or
        // different label, or nothing stored lets the update proceed.
        if (currentMetaMetaData != null &&
            currentMetaMetaData.getRequest().getSequenceNumber() > this.sequenceNumber &&
            currentMetaMetaData.getLabel() != null &&
            MiscUtils.getLabel().equals(currentMetaMetaData.getLabel())) {
            // Meta-meta-data with a later sequence number is already stored.
            this.completionCallback.onFailure();
        } else {
            // Storing comes before processEvent, so a later callback that compares against
            // getStored already sees this sequence number.
            this.metaMetaDataManager.store(this.newMetaMetaData);
            this.configSyncManager.processEvent(
                this.newMetaData,
                this.previousResultsV3,
                this.newMetaMetaData,
                this.variantsForced,
                this.variantsForcedShowHotfixes,
                this.filterState.withSequenceNumber(this.sequenceNumber)
            );
            this.completionCallback.onSuccess();
        }
    }

    @Override
    public void onFailure() {
        this.completionCallback.onFailure();
    }
}
