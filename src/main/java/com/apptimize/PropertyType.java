/*
 * Describes the value type a property can take. It provides shared constants for booleans, numbers
 * and strings, and can write a value under a name as a two-key JSON object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PropertyType<S> {
    /**
     * Each constant is an anonymous subclass, because the class is abstract and its constructor
     * protected.
     */
    public static final PropertyType<Boolean> BOOLEAN = new PropertyType<Boolean>(Boolean.class) {};
    /**
     * Named INTEGER but typed as Number, so it accepts any Number subclass.
     */
    public static final PropertyType<Number> INTEGER = new PropertyType<Number>(Number.class) {};
    public static final PropertyType<String> STRING = new PropertyType<String>(String.class) {};

    private static final String[] keys = {"", ""};
    private final Class<S> valueType;

    protected PropertyType(Class<S> valueType) {
        this.valueType = valueType;
    }

    public Class<S> getValueType() {
        return valueType;
    }

    public JSONObject toJson(String name, S value) throws JSONException {
        // Both entries go into a new object. With org.json, a null value removes its key, so the
        // result then holds only the name.
        return new JSONObject().put(keys[0], name).put(keys[1], value);
    }

    @Override
    public String toString() {
        return valueType.getSimpleName();
    }
}
