/*
 * Pairs an object with an Integer value, which may be null; only the value can be read back.
 */
package com.apptimize;

public class ResultValue {
    private final Object source;
    private final Integer value;

    public ResultValue(Object source, Integer value) {
        this.source = source;
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
