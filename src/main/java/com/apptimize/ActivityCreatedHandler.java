/*
 * Reacts to a proxied call by passing its receiver to the lifecycle hooks' registerInflater, then
 * reporting the first argument, cast to Activity, as created for that receiver.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class ActivityCreatedHandler extends ProxyHandler {
    final LifecycleHooks lifecycleHooks;

    ActivityCreatedHandler(LifecycleHooks lifecycleHooks) {
        super();
        this.lifecycleHooks = lifecycleHooks;
    }

    @Override
    public void onCall(Method method, Object receiver, Object[] args) {
        lifecycleHooks.registerInflater(receiver);
        lifecycleHooks.notifyActivityCreated(receiver, (Activity) args[0]);
    }
}
