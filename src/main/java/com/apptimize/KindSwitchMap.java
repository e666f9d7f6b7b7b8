/*
 * Maps each Kind constant's ordinal to a case number: PRIMARY 1, SECONDARY 2, TERTIARY 3, and 0
 * for any other constant.
 */
package com.apptimize;

class KindSwitchMap {
    static final int[] ordinals = new int[Kind.values().length];

    static {
        // Each entry has its own try, so a NoSuchFieldError for one constant leaves only that slot
        // at 0.
        try {
            ordinals[Kind.PRIMARY.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
            ;
        }

        try {
            ordinals[Kind.SECONDARY.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
            ;
        }

        try {
            ordinals[Kind.TERTIARY.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
            ;
        }

    }
}
