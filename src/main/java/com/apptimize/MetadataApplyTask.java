/*
 * Defers a metadata application: run passes the stored metadata, URL hash, ETag, force flag and
 * completion callback unchanged to the manager's trackEvent.
 */
package com.apptimize;

class MetadataApplyTask extends BaseTask {
    final ExperimentManager manager;
    final MetaData metaData;
    final String urlHash;
    final String etag;
    final boolean force;
    final Callback completionCallback;

    MetadataApplyTask(ExperimentManager manager, MetaData metaData, String urlHash, String etag, boolean force, Callback callback) {
        this.manager = manager;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
        this.completionCallback = callback;
    }

    @Override
    public void run() {
        this.manager.trackEvent(this.metaData, this.urlHash, this.etag, this.force, this.completionCallback);
    }
}
