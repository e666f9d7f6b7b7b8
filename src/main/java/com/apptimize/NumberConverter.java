/*
 * Scales between integers and numbers by a fixed unit. It divides going to Number and multiplies
 * and rounds coming back.
 */
package com.apptimize;

public class NumberConverter implements Converter<Number, Integer> {
    private final float unit;

    public NumberConverter(float unit) {
        this.unit = unit;
    }

    @Override
    public Number convertTo(Integer value) {
        // Float division: with unit 2, 5 becomes 2.5; a unit of 0 gives infinity, or NaN for 0.
        return value / unit;
    }

    @Override
    public Integer convertFrom(Number value) {
        // Rounds to the nearest int, so with unit 2, 1.3 becomes 3.
        return Math.round(value.floatValue() * unit);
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
