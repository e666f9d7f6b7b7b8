package com.apptimize;

import java.util.Collection;
import java.util.Map;

/** Results of a sync: the active tests by id, those no longer active, and the version they came with. */
public class ConfigSource {
    private final Map<Long, CachedResource> entries;
    private final Collection<CachedResource> removed;
    private final long version;

    /**
     * Keeps the given map and collection themselves, so later changes by the caller show through.
     */
    ConfigSource(Map<Long, CachedResource> entries, Collection<CachedResource> removed, long version) {
        this.entries = entries;
        this.removed = removed;
        this.version = version;
    }

    Map<Long, CachedResource> getEntries() {
        return entries;
    }

    Collection<CachedResource> getRemoved() {
        return removed;
    }

    long getVersion() {
        return version;
    }
}
