/*
 * Adds one image binding to an AttributeExtractor. It ties a string property to an ImageView
 * setter that takes a Drawable, with the value converted through the DrawableLoader.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** The property bindings whose images the DrawableLoader loads. */
public class LoaderBindings {
    private static final String[] names = {"", ""};

    public static void register(AttributeExtractor builder, DrawableLoader loader) {
        // Each call opens a new loader session for its converter.
        builder.add(PropertyBinding.create(names[0], PropertyType.STRING, new DrawableConverter(loader.newSession()), MethodLookup.find(ImageView.class, Drawable.class, names[1])));
    }
}
