package com.apptimize;

import android.widget.ImageView;

/** The property bindings whose images the DrawableLoader loads. */
public class LoaderBindings {
    private static final String[] names = {"", ""};

    public static void register(AttributeExtractor builder, DrawableLoader loader) {
        builder.add(PropertyBinding.create(names[0], PropertyType.INTEGER, new IntegerWrapper(), MethodLookup.find(ImageView.class, Integer.TYPE, names[1])));
    }
}
