package com.apptimize;

import android.content.res.Resources;
import android.view.View;

/** The property bindings that take a drawable resource id. */
public class ResourceDrawableBindings {
    private static final String[] names = {"", ""};

    public static void register(AttributeExtractor builder, Resources resources, DrawableLoader loader) {
        builder.add(PropertyBinding.create(names[0], PropertyType.INTEGER, new IntegerWrapper(), MethodLookup.find(View.class, Integer.TYPE, names[1])));
    }
}
