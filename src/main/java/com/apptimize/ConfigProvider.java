package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The settings of the current metadata; it fetches ahead the images of the active states. */
class ConfigProvider implements ResourcePrefetcher {
    /**
     * Volatile, so readers on other threads see a new value at once; starts at the defaults and is
     * never null.
     */
    private volatile SettingsBlock settings = SettingsBlock.defaults();
    // handed on by the start: it finds the images that the changes name, and its bitmap loader fetches them
    DrawableLoader drawableLoader;

    SettingsBlock getSettings() {
        return settings;
    }

    // the applied metadata's settings, or the defaults where it has none
    void setSettings(SettingsBlock settings) {
        this.settings = settings != null ? settings : SettingsBlock.defaults();
    }

    @Override
    public void prefetch(List<DebugFlags> resources) {
        List<ListItem> items = new ArrayList<>();
        for (DebugFlags state : resources) {
            // Only message states carry changes that name images; other states are passed over.
            if (state instanceof MessageItem) {
                items.add(((MessageItem) state).getChanges());
            }
        }
        // No fetch starts when no state has changes; the set drops duplicate URIs.
        if (!items.isEmpty()) {
            drawableLoader.loader.prefetch(new HashSet<URI>(drawableLoader.resolveUris(items)));
        }
    }
}
