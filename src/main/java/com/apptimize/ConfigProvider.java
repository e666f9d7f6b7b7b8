package com.apptimize;

import java.util.List;

/** The settings of the current metadata. */
class ConfigProvider implements ResourcePrefetcher {
    private volatile SettingsBlock settings = SettingsBlock.defaults();

    SettingsBlock getSettings() {
        return settings;
    }

    // the applied metadata's settings, or the defaults where it has none
    void setSettings(SettingsBlock settings) {
        this.settings = settings != null ? settings : SettingsBlock.defaults();
    }

    // the images of visual changes are loaded by the DrawableLoader when they are applied
    @Override
    public void prefetch(List<DebugFlags> resources) {
    }
}
