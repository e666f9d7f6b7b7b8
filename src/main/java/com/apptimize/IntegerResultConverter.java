/*
 * Converts between Integer and ResultValue: an Integer becomes a ResultValue with a null first
 * argument, and a ResultValue yields its getValue result.
 */
package com.apptimize;

public class IntegerResultConverter implements Converter<Integer, ResultValue> {
    @Override
    public ResultValue convertFrom(Integer integer) {
        return new ResultValue(null, integer);
    }

    @Override
    public Integer convertTo(ResultValue result) {
        return result.getValue();
    }

    @Override
    public Class<Integer> getSourceType() {
        return Integer.class;
    }

    @Override
    public Class<ResultValue> getTargetType() {
        return ResultValue.class;
    }
}
