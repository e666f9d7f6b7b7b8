/*
 * An identity Converter: both directions return the value unchanged. Source and target type are
 * the one class given to forClass, which is what bindings use when a property needs no conversion.
 */
package com.apptimize;

public class ClassWrappers<T> implements Converter<T, T> {
    private final Class<T> type;

    private ClassWrappers(Class<T> type) {
        this.type = type;
    }

    public static <T> ClassWrappers<T> forClass(Class<T> type) {
        return new ClassWrappers<T>(type);
    }

    @Override
    public T convertTo(T value) {
        return value;
    }

    @Override
    public T convertFrom(T value) {
        return value;
    }

    @Override
    public Class<T> getSourceType() {
        return type;
    }

    @Override
    public Class<T> getTargetType() {
        return type;
    }
}
