package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class PostedEntriesTask extends BaseTask {
    final /* synthetic */ EventQueue this$1;
    final /* synthetic */ List val$postedEntries;
    final /* synthetic */ HttpURLConnection val$httpURLConnection;

    PostedEntriesTask(EventQueue this$1, List list, HttpURLConnection httpURLConnection) {
        this.this$1 = this$1;
        this.val$postedEntries = list;
        this.val$httpURLConnection = httpURLConnection;
    }

    @Override
    public void run() {
        this.this$1.ensureHandlerThread();
        this.this$1.processResponse(this.val$postedEntries, this.val$httpURLConnection);
    }
}
