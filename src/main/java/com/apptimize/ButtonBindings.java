/*
 * Registers one boolean binding for Buttons, read through a getter found by MethodLookup on
 * Button.
 */
package com.apptimize;

import android.widget.Button;

/** The property bindings of a Button. */
public class ButtonBindings {
    private static final String[] names = {"", ""};

    public static void register(AttributeExtractor builder) {
        builder.add(PropertyBinding.create(names[0], PropertyType.BOOLEAN, ClassWrappers.forClass(Boolean.class), MethodLookup.find(Button.class, Boolean.TYPE, names[1])));
    }
}
