/*
 * Registers three ProgressBar property bindings with an AttributeExtractor: two integer bindings
 * backed by IntegerWrapper and one boolean binding. Their binding and method names come from a
 * table rebuilt in the static initializer.
 */
package com.apptimize;

import android.widget.ProgressBar;

public class ProgressBarBindings {
    private static final String[] lookupNames;

    // decodes the obfuscated string constants
    static {
        String[] encoded = {"", "", "", "", "", ""};
        lookupNames = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                // position % 5 picks the mask, so position 6 uses the case-1 mask.
                switch (position % 5) {
                    case 0:
                        mask = 76;
                        break;
                    case 1:
                        mask = 90;
                        break;
                    case 2:
                        mask = 29;
                        break;
                    case 3:
                        mask = 34;
                        break;
                    default:
                        mask = 53;
                        break;
                }
                chars[position] ^= mask;
                position++;
            }
            // Each rebuilt name keeps its table index, and register relies on those indexes.
            lookupNames[index] = new String(chars).intern();
        }
    }

    public static void register(AttributeExtractor builder) {
        // The indexes do not run in order: the three bindings pair name 0 with method 1, name 4
        // with method 2 and name 3 with method 5, so reordering the table changes which method
        // each binding uses.
        builder.add(PropertyBinding.create(lookupNames[0], PropertyType.INTEGER, new IntegerWrapper(), MethodLookup.find(ProgressBar.class, Integer.TYPE, lookupNames[1])));
        builder.add(PropertyBinding.create(lookupNames[4], PropertyType.INTEGER, new IntegerWrapper(), MethodLookup.find(ProgressBar.class, Integer.TYPE, lookupNames[2])));
        builder.add(PropertyBinding.create(lookupNames[3], PropertyType.BOOLEAN, ClassWrappers.forClass(Boolean.class), MethodLookup.find(ProgressBar.class, Boolean.TYPE, lookupNames[5])));
    }
}
