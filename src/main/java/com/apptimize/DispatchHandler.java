/*
 * When onCall runs, reports the receiver to the lifecycle hooks as resumed; the method and
 * arguments are ignored.
 */
package com.apptimize;

import java.lang.reflect.Method;

class DispatchHandler extends ProxyHandler {
    final LifecycleHooks lifecycleHooks;

    DispatchHandler(LifecycleHooks lifecycleHooks) {
        super();
        this.lifecycleHooks = lifecycleHooks;
    }

    @Override
    public void onCall(Method method, Object receiver, Object[] args) {
        lifecycleHooks.notifyResumed(receiver);
    }
}
