package com.apptimize;

import java.util.List;

/** The settings of the current metadata. */
class ConfigProvider implements ResourcePrefetcher {
    SettingsBlock getSettings() {
        return SettingsBlock.current();
    }

    // the images of visual changes are loaded by the DrawableLoader when they are applied
    @Override
    public void prefetch(List<DebugFlags> resources) {
    }
}
