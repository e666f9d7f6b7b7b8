package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

/** The property bindings of a view's drawable, which the DrawableLoader's session gives for a change's URI. */
public class ResourceDrawableBindings {
    private static final String[] names = {"", ""};

    public static void register(AttributeExtractor builder, Resources resources, DrawableLoader loader) {
        // One DrawableLoader session is made at registration and shared by every use of this
        // binding.
        builder.add(PropertyBinding.create(names[0], PropertyType.STRING, new DrawableConverter(loader.newSession()), MethodLookup.find(View.class, Drawable.class, names[1])));
    }
}
