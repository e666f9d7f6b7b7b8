/*
 * Fluent builder that collects named PropertyType entries in a HashMap and passes that map to a
 * new PropertySet; adding the same name twice keeps the later type.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class ParamsBuilder
{
    private Map<String, PropertyType<?>> params;
    
    public ParamsBuilder() {
        this.params = new HashMap<String, PropertyType<?>>();
    }
    
    /**
     * Returns this so calls can be chained.
     */
    public ParamsBuilder addParam(final String name, final PropertyType<?> propertyType) {
        this.params.put(name, propertyType);
        return this;
    }
    
    public PropertySet build() {
        return new PropertySet(this.params);
    }
}
