/*
 * Refreshes the service's manager only when the environment settings are enabled and a manager
 * exists; otherwise run does nothing.
 */
package com.apptimize;

class EnvironmentRefreshTask extends BaseTask {
    final ApptimizeService service;
    final AppConfig env;

    EnvironmentRefreshTask(ApptimizeService service, AppConfig env) {
        this.service = service;
        this.env = env;
    }

    @Override
    public void run() {
        if (!this.env.getSettings().isEnabled()) {
            return;
        }
        if (this.service.manager != null) {
            this.service.manager.refresh();
        }
    }
}
