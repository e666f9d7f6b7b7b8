/*
 * Adds to the given builder one boolean property binding for ViewGroup, backed by a ViewGroup
 * method looked up by name with the primitive boolean type.
 */
package com.apptimize;

import android.view.ViewGroup;

/** The property bindings of a container (a ViewGroup). */
public class ContainerBindings {
    private static final String[] names = {"", ""};

    public static void register(AttributeExtractor builder) {
        builder.add(PropertyBinding.create(names[0], PropertyType.BOOLEAN, ClassWrappers.forClass(Boolean.class), MethodLookup.find(ViewGroup.class, Boolean.TYPE, names[1])));
    }
}
