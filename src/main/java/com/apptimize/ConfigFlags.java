package com.apptimize;

class ConfigFlags {
    final boolean isPrimaryMode;
    final boolean isFirstKind;
    final boolean isActive;

    public ConfigFlags(RunMode context, OtaType otaType, ConfigState configState) {
        this.isPrimaryMode = (context == RunMode.PRIMARY);
        this.isFirstKind = (otaType == OtaType.FIRST);
        this.isActive = (configState == ConfigState.ACTIVE);
    }

    public static ConfigFlags createDefault() {
        return new ConfigFlags(RunMode.SECONDARY, OtaType.SECOND, ConfigState.INACTIVE);
    }
}
