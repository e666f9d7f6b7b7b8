/*
 * A static registry of variables by name, with every access synchronized on the class.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The dynamic variables that the app declared, by name. */
class VariableRegistry {
    /**
     * A name maps to every variable registered under it, in order of registration; registering the
     * same name again adds to the list.
     */
    private static final Map<String, List<ApptimizeVar>> variables = new HashMap<>();

    static synchronized void register(ApptimizeVar var) {
        List<ApptimizeVar> list = variables.get(var.getName());
        if (list == null) {
            list = new ArrayList<>();
            variables.put(var.getName(), list);
        }
        list.add(var);
    }

    static synchronized Map<String, List<ApptimizeVar>> getVariables() {
        // Only the outer map is copied, so names registered later don't appear in it; the lists
        // are the same objects that register appends to.
        return new HashMap<>(variables);
    }
}
