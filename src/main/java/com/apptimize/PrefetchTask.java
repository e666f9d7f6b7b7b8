/*
 * Downloads every URI of the set in turn through the loader. An exception from one download stops
 * the remaining ones.
 */
package com.apptimize;

import java.net.URI;
import java.util.Set;

class PrefetchTask extends BaseTask {
    final BitmapLoader loader;
    final Set<URI> uris;

    PrefetchTask(BitmapLoader loader, Set<URI> uris) {
        this.loader = loader;
        this.uris = uris;
    }

    @Override
    public void run() {
        for (URI uri : uris) {
            loader.downloadBitmap(uri);
        }
    }
}
