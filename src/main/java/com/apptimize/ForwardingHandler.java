/*
 * When onCall runs, reports the receiver to the lifecycle hooks as paused; the method and
 * arguments are ignored.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ForwardingHandler extends ProxyHandler {
    final LifecycleHooks lifecycleHooks;

    ForwardingHandler(LifecycleHooks lifecycleHooks) {
        super();
        this.lifecycleHooks = lifecycleHooks;
    }

    @Override
    public void onCall(Method method, Object receiver, Object[] args) {
        lifecycleHooks.notifyPaused(receiver);
    }
}
