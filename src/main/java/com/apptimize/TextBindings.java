/*
 * Registers two TextView properties with the extractor, an integer one and a CharSequence one,
 * each bound to a TextView method looked up by name and parameter type.
 */
package com.apptimize;

import android.widget.TextView;

/** The property bindings of a TextView. */
public class TextBindings {
    private static final String[] names = {"", "", "", ""};

    public static void register(AttributeExtractor builder) {
        builder.add(PropertyBinding.create(names[0], PropertyType.INTEGER, new IntegerWrapper(), MethodLookup.find(TextView.class, Integer.TYPE, names[1])));
        builder.add(PropertyBinding.create(names[2], PropertyType.STRING, new StringConverter(), MethodLookup.find(TextView.class, CharSequence.class, names[3])));
    }
}
