package com.apptimize;

/** Holds the current object until a ClearCurrentTask clears it. */
class CurrentHolder {
    /**
     * Null when nothing is current; not synchronized, so shared use needs guarding.
     */
    Object current;
}
