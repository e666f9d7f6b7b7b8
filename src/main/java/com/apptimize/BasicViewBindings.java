/*
 * Registers two bindings that apply to every View. The boolean one uses a getter found by
 * MethodLookup on View. The integer one reads through ViewPaddingTop and converts via the Number
 * wrapper.
 */
package com.apptimize;

import android.view.View;

/** The property bindings of every View: enabled, and padding. */
public class BasicViewBindings {
    private static final String[] names = {"", "", "", ""};

    public static void register(AttributeExtractor builder) {
        builder.add(PropertyBinding.create(names[0], PropertyType.BOOLEAN, ClassWrappers.forClass(Boolean.class), MethodLookup.find(View.class, Boolean.TYPE, names[1])));
        builder.add(PropertyBinding.create(names[2], PropertyType.INTEGER, ClassWrappers.forClass(Number.class), new ViewPaddingTop(View.class, Integer.TYPE, names[3])));
    }
}
