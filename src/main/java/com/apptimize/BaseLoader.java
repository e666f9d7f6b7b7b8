/*
 * Gives each loader a key, set once by LogWriter.tagFor(this) during construction.
 */
package com.apptimize;

public abstract class BaseLoader<E> implements Loader<E> {
    public String getKey() {
        return this.key;
    }

    /**
     * This initializer runs before any subclass constructor body, so tagFor sees subclass fields
     * still unset.
     */
    private String key = LogWriter.tagFor(this);
    public static int instanceCount = 0;
}
