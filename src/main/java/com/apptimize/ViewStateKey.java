/*
 * Turns the changes of a state into the values one view's properties are expected to show, looking
 * each property up through the attribute extractor.
 */
package com.apptimize;

import android.view.View;

import java.util.List;
import java.util.Map;

/** A view with its properties: the changes of its state become the values it is expected to show. */
class ViewStateKey {
    private final AttributeExtractor attributeExtractor;
    private final View view;
    /**
     * The caller supplies this map and apply fills it in place; because apply clears it first, it
     * holds only the last call's values.
     */
    private final Map<PropertyBinding<?, ?, ?>, Object> expectedValues;

    ViewStateKey(AttributeExtractor attributeExtractor, View view, Map<PropertyBinding<?, ?, ?>, Object> expectedValues) {
        this.attributeExtractor = attributeExtractor;
        this.view = view;
        this.expectedValues = expectedValues;
    }

    void apply(List<Change> changes) {
        expectedValues.clear();
        for (Change change : changes) {
            // Only JsonMessage changes name a property type. Other changes are skipped, and so are
            // types for which the extractor has no binding on this view.
            if (change instanceof JsonMessage) {
                JsonMessage message = (JsonMessage) change;
                PropertyBinding<?, ?, ?> property = attributeExtractor.getProperty(view, message.getType());
                if (property != null) {
                    // When two changes name the same property, the later one in the list wins.
                    expectedValues.put(property, message.getValue());
                }
            }
        }
    }
}
