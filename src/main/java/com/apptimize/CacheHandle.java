/*
 * Gives access to the CacheStore that backs the cache.
 */
package com.apptimize;

public interface CacheHandle {
    CacheStore getStore();
}
