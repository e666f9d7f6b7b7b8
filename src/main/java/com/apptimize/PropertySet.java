/*
 * Holds a map from string keys to property types, set at construction.
 */
package com.apptimize;

import java.util.Map;

public class PropertySet {
    private final Map<String, PropertyType<?>> params;

    public PropertySet(Map<String, PropertyType<?>> params) {
        this.params = params;
    }
}
