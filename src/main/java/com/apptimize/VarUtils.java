package com.apptimize;

/** Reads a dynamic variable's type and default value. */
class VarUtils {
    /**
     * Passes straight through to the variable.
     */
    static String getType(ApptimizeVar var) {
        return var.getType();
    }

    static Object getDefaultValue(ApptimizeVar var) {
        return var.getDefaultValue();
    }
}
