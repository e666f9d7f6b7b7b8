package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** The image URIs found while resolving one set of items. */
class ResultCache {
    private final List<URI> uris = new ArrayList<URI>();

    synchronized void reset() {
        uris.clear();
    }

    synchronized void add(URI uri) {
        uris.add(uri);
    }

    /**
     * Returns a copy, so callers can iterate while other threads add or reset.
     */
    synchronized List<URI> getUris() {
        return new ArrayList<URI>(uris);
    }
}
