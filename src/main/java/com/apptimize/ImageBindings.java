/*
 * Registers one boolean property binding for ImageView, tied to an ImageView method found by name
 * together with the primitive boolean type.
 */
package com.apptimize;

import android.widget.ImageView;

/** The property bindings of an ImageView. */
public class ImageBindings {
    private static final String[] names = {"", ""};

    public static void register(AttributeExtractor builder) {
        builder.add(PropertyBinding.create(names[0], PropertyType.BOOLEAN, ClassWrappers.forClass(Boolean.class), MethodLookup.find(ImageView.class, Boolean.TYPE, names[1])));
    }
}
