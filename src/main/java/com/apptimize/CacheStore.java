/*
 * Opens read sessions, creates write accessors and resets the cache.
 */
package com.apptimize;

public interface CacheStore {
    CacheSession openSession();

    StorageEditor createAccessor();

    void reset();
}
