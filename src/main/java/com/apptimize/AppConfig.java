/*
 * Bundles the settings storage and reader passed in with four services it creates itself, one each
 * per config: task factory, event dispatcher, server clock and error reporter. The constructor
 * hands the defaults to storage.setDefaults before returning, and getPreferences returns that same
 * storage. getRuntime ignores this config and returns the process-wide runtime singleton.
 */
package com.apptimize;

/** The library's environment: its settings, task factory and platform. */
public class AppConfig {
    final ConfigStorage storage;
    private final ConfigStorageReader settings;
    private final TaskFactory taskFactory = new TaskFactory();
    private final EventDispatcher eventBus = new EventDispatcher();
    private final ServerClock clock = new ServerClock();
    private final ErrorReporter errorReporter = new ErrorReporter();

    public AppConfig(ConfigStorage storage, ConfigDefaults defaults, ConfigStorageReader settings) {
        this.storage = storage;
        this.settings = settings;
        storage.setDefaults(defaults);
    }

    public ConfigStorageReader getSettings() {
        return settings;
    }

    ConfigStorage getPreferences() {
        return storage;
    }

    public TaskFactory getTaskFactory() {
        return taskFactory;
    }

    public EventDispatcher getEventBus() {
        return eventBus;
    }

    public ServerClock getClock() {
        return clock;
    }

    ApptimizeRuntime getRuntime() {
        return ApptimizeRuntime.getInstance();
    }

    ErrorReporter getErrorReporter() {
        return errorReporter;
    }
}
