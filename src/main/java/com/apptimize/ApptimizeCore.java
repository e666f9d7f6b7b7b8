package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/** The library's run state. */
public class ApptimizeCore {

    enum Status {
        NOT_STARTED,
        RUNNING,
        DISABLED
    }

    /**
     * Volatile, so a status set on one thread is seen by the others without a lock.
     */
    private static volatile Status status = Status.NOT_STARTED;
    private static final AtomicInteger activeCalls = new AtomicInteger();

    static Status getStatus() {
        return status;
    }

    static void setStatus(Status newStatus) {
        status = newStatus;
    }

    /** Whether the library may hook and act in this process. */
    static boolean canRun() {
        // NOT_STARTED counts as runnable; only DISABLED stops the library.
        return status != Status.DISABLED;
    }

    /** Opens a guarded call into the app's classes; when it returns true, {@link #closeGuardedCall()} closes it. */
    static boolean openGuardedCall() {
        // Once disabled, no new guarded call opens; calls already open still count until they
        // close.
        if (status == Status.DISABLED) {
            return false;
        }
        // Each true return needs exactly one closeGuardedCall, or hasActiveCalls stays true for
        // good.
        activeCalls.incrementAndGet();
        return true;
    }

    /** Closes a guarded call opened by {@link #openGuardedCall()}. */
    static void closeGuardedCall() {
        activeCalls.decrementAndGet();
    }

    static boolean hasActiveCalls() {
        return activeCalls.get() > 0;
    }

    /** Hooks the method once; the handler gets no arguments. */
    static void addHookOnce(Method method, ProxyHandler handler) {
        MethodHooks.add(method, handler, false);
    }

    /** Hooks the method once; the handler gets the call's arguments. */
    static void addHookOnceWithArgs(Method method, ProxyHandler handler) {
        MethodHooks.add(method, handler, true);
    }

    /** Runs the hooks of a method that ran, and returns its result. */
    static Object dispatchHook(Object thisObj, Method method, Object result, Object[] args) {
        return MethodHooks.ran(thisObj, method, result, args);
    }

    /** A device on whose CPU the library's hooks do not run. */
    static boolean isProblematicDevice() {
        // True when the CPU is neither ARM nor x86.
        return !AppInfo.isArm() && !AppInfo.isX86();
    }
}
