/*
 * MethodLookup for a view's top padding. setValue replaces only the top inset and reads left,
 * right and bottom back from the view so they keep their values. getAccessorMethod finds a
 * four-int method on View by the name in setterMethodName, which the static initializer builds
 * once at class load. Values arrive as Number and are truncated by intValue, so 12.7 becomes 12.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

final class ViewPaddingTop extends MethodLookup<Number, View> {
    private static final String setterMethodName;

    // Decodes the XOR-masked method name.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int end = length;
        char[] buffer = chars;
        int state;
        // Only a one-character input starts by transforming. Longer inputs start at the end check,
        // which sends control back to the transform step while characters remain.
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] work = buffer;
                int at = pos;
                while (true) {
                    char c = work[at];
                    int key;
                    // The key repeats every five characters; for instance, pos 3 and pos 8 share
                    // the case 3 key.
                    switch (pos % 5) {
                        case 0:
                            key = 111;
                            break;
                        case 1:
                            key = 61;
                            break;
                        case 2:
                            key = 107;
                            break;
                        case 3:
                            key = 108;
                            break;
                        default:
                            key = 115;
                            break;
                    }
                    work[at] = (char) (c ^ key);
                    pos++;
                    // Because end is nonzero here, each pass transforms one character and then
                    // returns to the end check.
                    if ((end = end) != 0) {
                        break;
                    }
                    work = buffer;
                    at = end;
                }
                state = 1;
                continue;
            }
            // After the last character, the buffer is interned and assigned to setterMethodName.
            if ((end = end) <= pos) {
                String value = new String(buffer).intern();
                int endCopy = end;
                setterMethodName = value;
                break;
            }
            state = 0;
        }
    }

    /**
     * The view class, value type and name are passed to MethodLookup unchanged.
     */
    ViewPaddingTop(Class viewClass, Class valueType, String name) {
        super(viewClass, valueType, name);
    }

    @Override
    public Method getAccessorMethod() throws NoSuchMethodException {
        // The lookup is done on View rather than on the constructor's viewClass. The parameter
        // list must be exactly four ints, otherwise NoSuchMethodException reaches the caller.
        return View.class.getMethod(setterMethodName, int.class, int.class, int.class, int.class);
    }

    @Override
    public void setValue(View view, Number value) {
        view.setPadding(view.getPaddingLeft(), value.intValue(), view.getPaddingRight(),
                view.getPaddingBottom());
    }
}
