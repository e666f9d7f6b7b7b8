/*
 * Turns three enum states into booleans: each flag is true only when its argument equals the
 * single constant it is compared with, and createDefault makes all three false.
 */
package com.apptimize;

class ConfigFlags {
    final boolean isPrimaryMode;
    final boolean isFirstKind;
    final boolean isActive;

    public ConfigFlags(SamplingMode context, AnyMatch otaType, AllMatch configState) {
        this.isPrimaryMode = (context == SamplingMode.ENABLED);
        this.isFirstKind = (otaType == AnyMatch.MATCHED);
        this.isActive = (configState == AllMatch.MATCHED);
    }

    public static ConfigFlags createDefault() {
        return new ConfigFlags(SamplingMode.DISABLED, AnyMatch.NOT_MATCHED, AllMatch.NOT_MATCHED);
    }
}
