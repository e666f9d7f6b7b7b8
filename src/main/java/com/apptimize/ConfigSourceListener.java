/*
 * Keeps the config provider's settings in step with the loaded metadata as each load starts, and
 * lets each load and stop go on by reporting success to its callback.
 */
package com.apptimize;

/** The step of the config chain that belongs to the settings' provider. */
class ConfigSourceListener implements ChangeListener {
    final ConfigProvider configProvider;

    ConfigSourceListener(ConfigProvider configProvider) {
        this.configProvider = configProvider;
    }

    @Override
    public void onStart(LoadRequest loadRequest, Callback callback) {
        if (loadRequest instanceof MetaData) {
            configProvider.setSettings(((MetaData) loadRequest).getSettings());
        }
        // Success is reported for any request, so a load that isn't metadata leaves the provider's
        // previous settings in place.
        callback.onSuccess();
    }

    @Override
    public void onStop(LoadRequest loadRequest, Callback callback) {
        callback.onSuccess();
    }
}
