/*
 * Registers one boolean property binding for AbsListView with an AttributeExtractor. The binding's
 * names come from a table that the static initializer rebuilds when the class loads. Class
 * initialization finishes before register can run, so lookupNames is filled by the time it is
 * indexed.
 */
package com.apptimize;

import android.widget.AbsListView;

public class AbsListViewBindings {
    private static final String[] lookupNames;

    // decodes the obfuscated string constants
    static {
        String[] encoded = {"", ""};
        lookupNames = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                // Each char is XORed with one of five masks picked by position % 5, so position 7
                // takes the case-2 mask and position 10 wraps back to case 0.
                switch (position % 5) {
                    case 0:
                        mask = 112;
                        break;
                    case 1:
                        mask = 64;
                        break;
                    case 2:
                        mask = 101;
                        break;
                    case 3:
                        mask = 25;
                        break;
                    default:
                        mask = 47;
                        break;
                }
                chars[position] ^= mask;
                position++;
            }
            lookupNames[index] = new String(chars).intern();
        }
    }

    public static void register(AttributeExtractor builder) {
        // lookupNames[1] names the binding, and lookupNames[0] is the method looked up on
        // AbsListView with Boolean.TYPE, paired with a Boolean class wrapper.
        builder.add(PropertyBinding.create(lookupNames[1], PropertyType.BOOLEAN, ClassWrappers.forClass(Boolean.class), MethodLookup.find(AbsListView.class, Boolean.TYPE, lookupNames[0])));
    }
}
