/*
 * A method hook: each call reports its receiver to the lifecycle hooks as destroyed, whatever its
 * arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

class LifecycleHandler extends ProxyHandler {
    final LifecycleHooks lifecycleHooks;

    LifecycleHandler(LifecycleHooks lifecycleHooks) {
        super();
        this.lifecycleHooks = lifecycleHooks;
    }

    @Override
    public void onCall(Method method, Object receiver, Object[] args) {
        lifecycleHooks.notifyDestroyed(receiver);
    }
}
