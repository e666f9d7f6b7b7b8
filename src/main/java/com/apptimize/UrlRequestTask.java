package com.apptimize;

/** One URL of the metadata walk (UrlSubmitTask): fetched through FetchUrlTask. */
class UrlRequestTask extends BaseTask {
    final UrlSubmitTask outer;
    final String url;

    UrlRequestTask(UrlSubmitTask outer, String url) {
        this.outer = outer;
        this.url = url;
    }

    @Override
    public void run() {
        // Fetches inline on this thread rather than queuing it.
        new FetchUrlTask(this).run();
    }
}
