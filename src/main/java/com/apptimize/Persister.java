/*
 * A single callback that takes no arguments and returns nothing.
 */
package com.apptimize;

public interface Persister {
    void persist();
}
