/*
 * Converts between Number and Integer: an Integer passes through as a Number, and any Number is
 * narrowed by intValue, so 2.9 becomes 2.
 */
package com.apptimize;

public class IntegerWrapper implements Converter<Number, Integer> {
    @Override
    public Number convertTo(Integer value) {
        return value;
    }

    @Override
    public Integer convertFrom(Number value) {
        return value.intValue();
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getTargetType() {
        return Integer.class;
    }
}
