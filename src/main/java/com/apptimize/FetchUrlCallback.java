package com.apptimize;

/** The result callback of one metadata URL fetched by FetchUrlTask. */
class FetchUrlCallback extends HttpResponseCallback {
    FetchUrlCallback(FetchUrlTask task) {
        super(task.parent.outer.owner, task.parent.outer.owner.status, task.parent.outer.urlsHash);
    }
}
