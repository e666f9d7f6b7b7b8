package com.apptimize;

import java.net.URI;
import java.util.Set;

class PrefetchTask extends BaseTask {
    final BitmapLoader this$0;
    final Set<URI> val$uris;

    PrefetchTask(BitmapLoader this$0, Set<URI> uris) {
        this.this$0 = this$0;
        this.val$uris = uris;
    }

    @Override
    public void run() {
        for (URI uri : val$uris) {
            this$0.downloadBitmap(uri);
        }
    }
}
