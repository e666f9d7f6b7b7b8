/*
 * Connects one named view property to a typed source value. Reading takes the raw value through
 * the field accessor and turns it into the source type with the converter. Writing checks the data
 * and view types, converts back and sets the value through the accessor. The number create
 * overloads supply a unit-based converter and, in one form, a looked-up accessor. Methods bound by
 * name are found on the accessor's value class and handed to an extractor.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyBinding<S, T, V> {
    private static final String logTag = PropertyBinding.class.getSimpleName();
    private String name;
    private PropertyType<S> sourceType;
    private Converter<S, T> converter;
    private FieldAccessor<T, V> viewProperty;

    private List<Method> methods = new ArrayList<Method>();

    private PropertyBinding(String name, PropertyType<S> sourceType,
            Converter<S, T> converter, FieldAccessor<T, V> viewProperty) {
        this.name = name;
        this.sourceType = sourceType;
        this.converter = converter;
        this.viewProperty = viewProperty;
    }

    public static <S, T, V> PropertyBinding<S, T, V> create(String name, PropertyType<S> sourceType,
            Converter<S, T> converter, FieldAccessor<T, V> viewProperty) {
        return new PropertyBinding<S, T, V>(name, sourceType, converter, viewProperty);
    }

    public static <V> PropertyBinding<Number, Integer, V> create(String name, NumberType source,
            FieldAccessor<Integer, V> viewProperty) {
        // The converter comes from the source's unit, and the accessor works with int values.
        return create(name, source, new NumberConverter(source.getUnit()), viewProperty);
    }

    public static <V> PropertyBinding<Number, Integer, V> create(String name, NumberType source, Class<V> viewClass) {
        // The accessor is resolved by MethodLookup.find from the view class, int.class and the
        // binding name, then passed to the overload above.
        return create(name, source, MethodLookup.find(viewClass, int.class, name));
    }

    public String getName() {
        return name;
    }

    public Converter<S, T> getConverter() {
        return converter;
    }

    public FieldAccessor<T, V> getViewProperty() {
        return viewProperty;
    }

    public S readFromView(View view) throws JSONException {
        // The accessor's value class doubles as the expected view type; a view of another class
        // raises a JSONException naming the binding, that class and the view.
        if (!viewProperty.getValueClass().isInstance(view)) {
            throw new JSONException(String.format(strings[3],
                    name, viewProperty.getValueClass(), view));
        }

        return converter.convertTo(
                viewProperty.getValue(viewProperty.getValueClass().cast(view)));
    }

    public void writeToView(View view, Object data) {
        try {
            Class<S> sourceClass = sourceType.getValueType();
            // isInstance is false for null, so null data is always rejected here, with null
            // reported as its class.
            if (!sourceClass.isInstance(data)) {
                throw new JSONException(String.format(strings[6],
                        name, sourceType.getValueType(), data, data == null ? null : data.getClass()));
            }

            if (!viewProperty.getValueClass().isInstance(view)) {
                throw new JSONException(String.format(strings[4],
                        name, viewProperty.getValueClass(), view));
            }

            viewProperty.setValue(viewProperty.getValueClass().cast(view),
                    converter.convertFrom(sourceClass.cast(data)));
        } catch (JSONException e) {
            // Both type failures and a RequestException raised inside the try are logged, not
            // thrown, so callers get no signal that the write was skipped.
            Logger.logImportantInfo(logTag,
                    String.format(strings[7], name), e);
        } catch (RequestException e) {
            Logger.logImportantInfo(logTag,
                    String.format(strings[5], name), e);
        }
    }

    public JSONObject toJson(View view) throws JSONException {
        S value = readFromView(view);
        // A null read yields null rather than a JSON object, so callers must handle a missing
        // value.
        if (value == null) {
            return null;
        }

        return sourceType.toJson(name, value);
    }

    public List<Method> getMethods() {
        // Callers get a read-only view of the live list; later addMethod calls show through it.
        return Collections.unmodifiableList(methods);
    }

    public void addMethod(Method method) {
        methods.add(method);
    }

    public PropertyBinding bindMethod(AttributeExtractor extractor, Method method) {
        extractor.register(this, method);
        return this;
    }

    public PropertyBinding bindMethodByName(AttributeExtractor extractor, String name, Class<?>... params) {
        // The lookup only runs when the guarded call opens, and the finally closes it only on that
        // path, keeping open and close paired.
        if (ApptimizeCore.openGuardedCall()) {
            try {
                // getDeclaredMethod finds only methods declared on that exact class, not inherited
                // ones; if none matches, a warning is logged and the binding is returned
                // unchanged.
                Method method = viewProperty.getValueClass().getDeclaredMethod(name, params);
                bindMethod(extractor, method);
            } catch (NoSuchMethodException e) {
                Logger.logWarning(logTag,
                        strings[0] + name + strings[1]
                        + viewProperty.getValueClass());
            } finally {
                ApptimizeCore.closeGuardedCall();
            }
        }

        return this;
    }

    @Override
    public String toString() {
        return name + strings[2] + sourceType;
    }

    private static final String[] strings;
    static {
        String[] encoded = { "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
