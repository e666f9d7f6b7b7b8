/*
 * Reads and writes one named property of a view class by reflection. It builds the accessor names
 * from the property name and looks each method up again on every call.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class MethodLookup<T, V> implements FieldAccessor<T, V> {
    private final Class<V> viewClass;
    private final Class<?> valueType;
    private final String name;

    MethodLookup(Class<V> viewClass, Class<?> valueType, String name) {
        this.viewClass = viewClass;
        this.valueType = valueType;
        this.name = name;
    }

    public static <T, V> MethodLookup<T, V> find(Class<V> viewClass, Class<?> valueType, String name) {
        return new MethodLookup<T, V>(viewClass, valueType, name);
    }

    @Override
    public Class<V> getValueClass() {
        // Returns the view class, not the value type.
        return viewClass;
    }

    @Override
    public Method getAccessorMethod() throws NoSuchMethodException {
        // With name "Enabled" and valueType boolean.class this finds setEnabled(boolean);
        // getMethod finds public methods only.
        return viewClass.getMethod("set" + name, valueType);
    }

    @Override
    public void setValue(V instance, T value) {
        try {
            getAccessorMethod().invoke(instance, value);
        } catch (ReflectiveOperationException e) {
            // Lookup, access and invocation failures all surface as RequestException.
            throw new RequestException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getValue(V instance) {
        try {
            // The getter prefix is "is" only for primitive boolean: "Enabled" reads through
            // isEnabled() there, but through getEnabled() for Boolean.class.
            return (T) viewClass.getMethod((valueType == boolean.class ? "is" : "get") + name).invoke(instance);
        } catch (ReflectiveOperationException e) {
            throw new RequestException(e);
        }
    }
}
