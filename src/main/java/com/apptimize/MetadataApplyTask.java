package com.apptimize;

class MetadataApplyTask extends BaseTask {
    final /* synthetic */ ExperimentManager this$0;
    final /* synthetic */ MetaData val$metaData;
    final /* synthetic */ String val$urlHash;
    final /* synthetic */ String val$etag;
    final /* synthetic */ boolean val$force;
    final /* synthetic */ Callback val$completionCallback;

    MetadataApplyTask(ExperimentManager this$0, MetaData metaData, String urlHash, String etag, boolean force, Callback callback) {
        this.this$0 = this$0;
        this.val$metaData = metaData;
        this.val$urlHash = urlHash;
        this.val$etag = etag;
        this.val$force = force;
        this.val$completionCallback = callback;
    }

    @Override
    public void run() {
        this.this$0.trackEvent(this.val$metaData, this.val$urlHash, this.val$etag, this.val$force, this.val$completionCallback);
    }
}
