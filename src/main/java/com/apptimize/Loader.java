package com.apptimize;

/** A value that is worked out when it is first needed. */
public interface Loader<E> {
    E load();
}
