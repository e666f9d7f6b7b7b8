/*
 * Calls the queue's ensureHandlerThread first, then passes the posted entries and their HTTP
 * connection to processResponse.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class PostedEntriesTask extends BaseTask {
    final EventQueue queue;
    final List postedEntries;
    final HttpURLConnection httpURLConnection;

    PostedEntriesTask(EventQueue queue, List postedEntries, HttpURLConnection httpURLConnection) {
        this.queue = queue;
        this.postedEntries = postedEntries;
        this.httpURLConnection = httpURLConnection;
    }

    @Override
    public void run() {
        this.queue.ensureHandlerThread();
        this.queue.processResponse(this.postedEntries, this.httpURLConnection);
    }
}
