/*
 * Counts the non-null arguments by handing the varargs array to MiscUtils.
 */
package com.apptimize;

class NullUtils {
    static int countNonNull(Object... values) {
        return MiscUtils.countNonNull(values);
    }
}
