/*
 * Creates its SqlCacheDatabase once, in the constructor, and returns that same instance from every
 * getStore call.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

final class DefaultCacheHandle implements CacheHandle {
    private final SqlCacheDatabase store;

    DefaultCacheHandle(Context context, StoreType storeType, ThreadPoolExecutor executor) {
        store = new SqlCacheDatabase(context, storeType, executor);
    }

    @Override
    public CacheStore getStore() {
        return store;
    }
}
