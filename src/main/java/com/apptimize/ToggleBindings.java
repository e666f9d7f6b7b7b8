/*
 * Registers one boolean property of CompoundButton with the extractor, bound to the method found
 * by name that takes a primitive boolean.
 */
package com.apptimize;

import android.widget.CompoundButton;

/** The property bindings of a toggle (a CompoundButton). */
public class ToggleBindings {
    private static final String[] names = {"", ""};

    public static void register(AttributeExtractor builder) {
        builder.add(PropertyBinding.create(names[0], PropertyType.BOOLEAN, ClassWrappers.forClass(Boolean.class), MethodLookup.find(CompoundButton.class, Boolean.TYPE, names[1])));
    }
}
