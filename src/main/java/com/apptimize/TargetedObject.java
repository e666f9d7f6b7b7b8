package com.apptimize;

/** What a variant targets: a dynamic variable or a message. */
interface TargetedObject {
    /**
     * Returns the name as given, with no change.
     */
    static String formatName(String name) {
        return name;
    }
}
