/*
 * Creates an HttpRequest from a URI, a result listener and a list of name-value parameter pairs.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface HttpRequestFactory {
  HttpRequest createRequest(URI uri, ResultListener listener, List<Pair<String, String>> params);
}
