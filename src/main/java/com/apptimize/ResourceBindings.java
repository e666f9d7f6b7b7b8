/*
 * Registers on the builder one number-typed binding whose setter is a View method taking an int.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

/** The property bindings that take a resource id. */
public class ResourceBindings {
    private static final String[] names = {"", ""};

    public static void register(AttributeExtractor builder, Resources resources) {
        builder.add(PropertyBinding.create(names[0], PropertyType.INTEGER, new IntegerWrapper(), MethodLookup.find(View.class, Integer.TYPE, names[1])));
    }
}
