/*
 * Converts between NullValue and JSON null while ignoring the input: convertTo always returns
 * JSONObject.NULL, and convertFrom always returns a new NullValue, whatever its argument.
 */
package com.apptimize;

import org.json.JSONObject;

public class JsonValueConverter implements Converter<Object, NullValue> {
    @Override
    public Class<Object> getSourceType() {
        return Object.class;
    }

    @Override
    public Class<NullValue> getTargetType() {
        return NullValue.class;
    }

    @Override
    public Object convertTo(NullValue value) {
        return JSONObject.NULL;
    }

    @Override
    public NullValue convertFrom(Object value) {
        return new NullValue();
    }
}
