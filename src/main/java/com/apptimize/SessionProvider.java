/*
 * Builds a new AppConfig on each load, with one ConfigStorage shared by the config and its reader,
 * registers the config's settings, then stores the config in ConfigHolder.
 */
package com.apptimize;

final class SessionProvider extends BaseLoader<AppConfig> {
    @Override
    public AppConfig load() {
        ConfigStorage storage = new ConfigStorage();
        AppConfig config = new AppConfig(storage, new ConfigDefaults(), new ConfigStorageReader(storage));
        ConfigRegistry.register(config.getSettings());
        ConfigHolder.set(config);
        return config;
    }
}
