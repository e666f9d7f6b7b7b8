/*
 * Wraps one value so that equality and hashing follow it; both call the value directly, so it must
 * not be null.
 */
package com.apptimize;

public class ValueHolder {

    private Object value;

    ValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ValueHolder) && value.equals(((ValueHolder) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
