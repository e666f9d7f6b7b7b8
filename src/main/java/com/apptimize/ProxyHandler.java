package com.apptimize;

import java.lang.reflect.Method;

/** A hook on a method: onCall runs before the hooked method, onReturn after it with its result. */
abstract class ProxyHandler {
    /**
     * Both hooks do nothing by default; subclasses override only what they need.
     */
    public void onCall(Method method, Object receiver, Object[] args) {
    }

    public void onReturn(Method method, Object receiver, Object[] args, Object result) {
    }
}
