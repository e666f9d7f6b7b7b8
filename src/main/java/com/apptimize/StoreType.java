/*
 * The two stores a caller can choose between: primary or alternate.
 */
package com.apptimize;

public enum StoreType {
    PRIMARY,
    ALTERNATE
}
