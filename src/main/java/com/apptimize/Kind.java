/*
 * Names three kinds: primary, secondary and tertiary.
 */
package com.apptimize;

enum Kind {
    PRIMARY,
    SECONDARY,
    TERTIARY
}
