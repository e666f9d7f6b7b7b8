package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's run-time method hooking (hooking framework methods, such as a
 * Fragment's lifecycle methods, in a running app). It keeps each hook; a test tells it that a
 * hooked method ran through {@link #called}, which enters the library as the framework does
 * (MethodCallTask, then ApptimizeCore.dispatchHook), and it calls the hook's handler.
 */
final class MethodHooks {
    private static final Map<Method, ProxyHandler> hooks = new ConcurrentHashMap<>();
    private static final Set<Method> withArgs = ConcurrentHashMap.newKeySet();

    private MethodHooks() {
    }

    static void add(Method method, ProxyHandler handler, boolean passArgs) {
        if (hooks.putIfAbsent(method, handler) == null && passArgs) {
            withArgs.add(method);
        }
    }

    static Object called(Object receiver, Method method, Object result, Object[] args) {
        return new MethodCallTask(method, receiver, args, result).load();
    }

    static boolean isHooked(Method method) {
        return hooks.containsKey(method);
    }

    static Object ran(Object receiver, Method method, Object result, Object[] args) {
        ProxyHandler handler = hooks.get(method);
        if (handler != null) {
            Object[] handed = withArgs.contains(method) ? args : null;
            handler.onCall(method, receiver, handed);
            handler.onReturn(method, receiver, handed, result);
        }
        return result;
    }
}
