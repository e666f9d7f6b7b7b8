/*
 * Returns the IBinder of the service's messenger; load throws NullPointerException if that
 * messenger is null.
 */
package com.apptimize;

import android.os.IBinder;

class ServiceBinderProvider extends BaseLoader<IBinder> {
    final ApptimizeService service;

    ServiceBinderProvider(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public IBinder load() {
        return this.service.messenger.getBinder();
    }
}
