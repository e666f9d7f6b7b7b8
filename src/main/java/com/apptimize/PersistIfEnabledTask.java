/*
 * Persists state through the given persister only when the app config's settings report the SDK
 * enabled; otherwise run does nothing.
 */
package com.apptimize;

final class PersistIfEnabledTask extends BaseTask {
    final AppConfig env;
    final Persister persister;

    PersistIfEnabledTask(AppConfig appConfig, Persister statePersister) {
        env = appConfig;
        persister = statePersister;
    }

    @Override
    public void run() {
        if (env.getSettings().isEnabled()) {
            persister.persist();
        }
    }
}
