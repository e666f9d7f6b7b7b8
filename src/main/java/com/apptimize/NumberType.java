/*
 * A Number property type that also carries a float unit, returned by getUnit.
 */
package com.apptimize;

public class NumberType extends PropertyType<Number> {
    private final float unit;

    public NumberType(float unit) {
        super(Number.class);
        this.unit = unit;
    }

    public float getUnit() {
        return unit;
    }
}
