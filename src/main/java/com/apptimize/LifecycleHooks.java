/*
 * Installs reflective hooks on lifecycle methods of classes loaded by name, and fans each hooked
 * event out to registered LifecycleCallback listeners. The constructor tries each candidate class
 * through the given ClassLoader, and for each class found, registerHooks attaches four handlers
 * that each hold a reference to this instance. registerInflater separately hooks a view-creation
 * method on an inflater's runtime class. The notify methods forward each event to every listener
 * in registration order. Problems are logged, and the prominent warning appears at most once per
 * instance.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleHooks {
    static final String className;
    private boolean warned;
    /**
     * Copy-on-write list, so each notify iterates a snapshot: a listener added during a
     * notification neither causes an exception nor receives that event.
     */
    private List<LifecycleCallback> listeners;

    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        className = ActivityLifecycleMonitor.class.getSimpleName();
    }

    // XOR-decodes a string with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k;
            switch (i % 5) {
                case 0:
                    k = 124;
                    break;
                case 1:
                    k = 77;
                    break;
                case 2:
                    k = 107;
                    break;
                case 3:
                    k = 99;
                    break;
                default:
                    k = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ k);
        }
        return new String(chars).intern();
    }

    public LifecycleHooks(ClassLoader cl) {
        listeners = new CopyOnWriteArrayList<LifecycleCallback>();
        warned = false;
        // When the core cannot run, no hooks are installed, but the listener list already exists,
        // so addListener and the notify methods still work.
        if (!ApptimizeCore.canRun()) {
            Logger.logWarning(className, String.format(strings[6]));
            return;
        }

        // Becomes true after the first class is hooked and stays true for the rest of the loop.
        boolean didRegister = false;

        // The loop variable shadows the static className field, which is why the debug log below
        // names LifecycleHooks.className explicitly.
        for (String className : new String[] { strings[3],
                strings[5] }) {
            try {
                // registerHooks catches its own NoSuchMethodException, so didRegister becomes true
                // once the class loads, even if one of its hooks fails.
                registerHooks(cl.loadClass(className));
                didRegister = true;
            } catch (ClassNotFoundException e) {
                // Warn only while no class has been hooked yet, and never for the one exempt class.
                if (!didRegister && !className.equals(strings[4])) {
                    warnOnce();
                    Logger.logDebug(LifecycleHooks.className, strings[2] + className, e);
                }
            }
        }
    }

    private void registerHooks(Class<?> fragmentCls) {
        // The first hook targets a method taking an Activity and passes that argument to its
        // handler; the other three target no-argument methods. If a lookup fails, hooks added
        // before it stay in place and the remaining ones are skipped.
        try {
            ApptimizeCore.addHookOnceWithArgs(ReflectionUtil.findMethod(fragmentCls, strings[8], Activity.class),
                    new ActivityCreatedHandler(this));

            ApptimizeCore.addHookOnce(ReflectionUtil.findMethod(fragmentCls, strings[10], new Class<?>[0]),
                    new ForwardingHandler(this));
            ApptimizeCore.addHookOnce(ReflectionUtil.findMethod(fragmentCls, strings[12], new Class<?>[0]),
                    new DispatchHandler(this));
            ApptimizeCore.addHookOnce(ReflectionUtil.findMethod(fragmentCls, strings[11], new Class<?>[0]),
                    new LifecycleHandler(this));
        } catch (NoSuchMethodException e) {
            warnOnce();
            Logger.logError(className, strings[9], e);
        }
    }

    final void registerInflater(Object inflater) {
        try {
            // The method is looked up on the inflater's runtime class with a LayoutInflater,
            // ViewGroup and Bundle signature.
            ApptimizeCore.addHookOnce(ReflectionUtil.findMethod(inflater.getClass(), strings[0],
                    LayoutInflater.class, ViewGroup.class, Bundle.class),
                    new ViewEventHandler(this));
        } catch (NoSuchMethodException e) {
            warnOnce();
            Logger.logError(className, strings[1], e);
        }
    }

    private void warnOnce() {
        if (!warned) {
            Logger.logImportantWarning(className, strings[7]);
            warned = true;
        }
    }

    final void notifyActivityCreated(Object fragment, Activity activity) {
        // Listeners run on the caller's thread in registration order; an exception from one stops
        // delivery to those after it.
        for (LifecycleCallback lifecycleCallback : listeners) {
            lifecycleCallback.onActivityCreated(fragment, activity);
        }
    }

    final void notifyResumed(Object fragment) {
        for (LifecycleCallback lifecycleCallback : listeners) {
            lifecycleCallback.onResumed(fragment);
        }
    }

    final void notifyPaused(Object fragment) {
        for (LifecycleCallback lifecycleCallback : listeners) {
            lifecycleCallback.onPaused(fragment);
        }
    }

    final void notifyDestroyed(Object fragment) {
        for (LifecycleCallback lifecycleCallback : listeners) {
            lifecycleCallback.onDestroyed(fragment);
        }
    }

    final void notifyViewCreated(Object fragment, View view) {
        for (LifecycleCallback lifecycleCallback : listeners) {
            lifecycleCallback.onViewCreated(fragment, view);
        }
    }

    public void addListener(LifecycleCallback listener) {
        // No duplicate check is made, so a listener added twice receives each event twice.
        listeners.add(listener);
    }
}
