/*
 * Read-only access to configuration by key: a single value, a presence check, a flag check and a
 * map of every entry.
 */
package com.apptimize;

import java.util.Map;

public interface ConfigStore {
    Object getValue(String key);
    boolean hasKey(String key);
    boolean isFlagSet(String key);
    Map<String, Object> getAll();
}
