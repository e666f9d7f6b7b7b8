package com.apptimize;

/** A source of values by key. */
public interface ValueSource {
    /**
     * What a missing key gives is up to the implementation.
     */
    Object get(String key);
}
