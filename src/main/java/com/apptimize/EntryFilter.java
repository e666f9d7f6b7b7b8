package com.apptimize;

import java.util.Map;

/**
 * Decides whether one map entry, key and value together, is kept.
 */
public interface EntryFilter {
    boolean accept(Map.Entry<String, Object> entry);
}
