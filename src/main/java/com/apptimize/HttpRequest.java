package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

/** One HTTP request: its address, the listener of its answer and its form parameters. */
class HttpRequest {
    private final URI uri;
    private final ResultListener listener;
    private final List<Pair<String, String>> params;

    /**
     * Params are kept as given, not copied; the list keeps their order.
     */
    HttpRequest(URI uri, ResultListener listener, List<Pair<String, String>> params) {
        this.uri = uri;
        this.listener = listener;
        this.params = params;
    }
}
