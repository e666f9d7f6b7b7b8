package com.apptimize;

/** The result callback of one metadata URL submitted by UrlSubmitTask. */
class UrlSubmitCallback extends HttpResponseCallback {
    UrlSubmitCallback(UrlSubmitTask task) {
        super(task.this$0, task.this$0.status, task.val$urlsHash);
    }
}
