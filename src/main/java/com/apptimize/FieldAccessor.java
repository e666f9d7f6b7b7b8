/*
 * Reads and writes a value of type T on an instance of type V; getValueClass returns Class<V>.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface FieldAccessor<T, V> {
    Class<V> getValueClass();

    Method getAccessorMethod() throws NoSuchMethodException;

    void setValue(V instance, T value);

    T getValue(V instance);
}
