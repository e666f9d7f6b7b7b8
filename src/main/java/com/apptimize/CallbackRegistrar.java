/*
 * Collects the app's pairing callbacks and holds the application context.
 */
package com.apptimize;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the app's pairing callbacks for the app's context. */
class CallbackRegistrar {
    /**
     * Static, so every registrar adds to one shared list. Copy-on-write lets other threads iterate
     * it while a callback is being registered.
     */
    static final List<PairingCallback> callbacks = new CopyOnWriteArrayList<>();
    final Context context;

    CallbackRegistrar(Context context) {
        // Stores the application context rather than the one passed in, so an Activity context is
        // not retained.
        this.context = context.getApplicationContext();
    }

    void register(PairingCallback callback) {
        callbacks.add(callback);
    }
}
