package com.apptimize;

/** The settings of the current metadata. */
class ConfigProvider {
    SettingsBlock getSettings() {
        return SettingsBlock.current();
    }
}
