/*
 * Keeps an ordered registry of PropertyBindings and applies them to Views. A binding fits a view
 * when the view is an instance of the value class of the binding's view property. getProperty
 * returns the first fitting binding by name, and extract serializes every fitting binding.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributeExtractor {
    private static final String logTag = AttributeExtractor.class.getSimpleName();
    /**
     * Kept in the order add was called, and duplicates are allowed. Because getProperty stops at
     * the first match, an earlier binding hides a later one with the same name.
     */
    private final List<PropertyBinding<?, ?, ?>> bindings = new ArrayList<PropertyBinding<?, ?, ?>>();

    private ViewFactory viewFactory;

    public void setViewFactory(ViewFactory viewFactory) {
        this.viewFactory = viewFactory;
    }

    public void add(PropertyBinding<?, ?, ?> binding) {
        bindings.add(binding);
    }

    /**
     * Only attaches the method to the binding; it does not put the binding in the list, so add is
     * still needed for lookup and extract.
     */
    public void register(PropertyBinding<?, ?, ?> binding, Method method) {
        binding.addMethod(method);
    }

    public PropertyBinding<?, ?, ?> getProperty(View view, String name) {
        for (PropertyBinding<?, ?, ?> binding : bindings) {
            // Both the name and the view's class must match. A Button asked for a name that only a
            // TextView-bound binding carries gets null.
            if (binding.getName().equals(name) && binding.getViewProperty().getValueClass().isInstance(view)) {
                return binding;
            }
        }
        return null;
    }

    public JSONArray extract(View view) throws JSONException {
        JSONArray result = new JSONArray();
        for (PropertyBinding<?, ?, ?> binding : bindings) {
            if (!binding.getViewProperty().getValueClass().isInstance(view)) {
                continue;
            }
            try {
                JSONObject json = binding.toJson(view);
                // A binding that yields null JSON adds nothing to the array.
                if (json != null) {
                    result.put(json);
                }
            } catch (RequestException e) {
                // A RequestException from one binding is logged and skipped so the remaining
                // bindings are still extracted.
                Logger.logWarning(logTag, binding.toString(), e);
            }
        }
        return result;
    }
}
