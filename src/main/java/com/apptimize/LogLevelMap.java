/*
 * Gives each ApptimizeOptions.LogLevel a fixed slot from 1 for VERBOSE to 5 for ERROR. Each
 * assignment has its own NoSuchFieldError guard, so a level missing at run time leaves its slot at
 * 0 while the others are still filled.
 */
package com.apptimize;

class LogLevelMap {
    // Position of each log level, indexed by the level's ordinal.
    static final int[] levelIndex = new int[ApptimizeOptions.LogLevel.values().length];

    static {
        try {
            levelIndex[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            levelIndex[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            levelIndex[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            levelIndex[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            levelIndex[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
