/*
 * Fetches the parent's URL through the owner's fetcher, handing over a FetchUrlCallback that wraps
 * this task.
 */
package com.apptimize;

class FetchUrlTask extends BaseTask {
    final UrlRequestTask parent;

    FetchUrlTask(UrlRequestTask requestTask) {
        parent = requestTask;
    }

    @Override
    public void run() {
        parent.outer.owner.fetcher.fetch(parent.url, new FetchUrlCallback(this));
    }
}
