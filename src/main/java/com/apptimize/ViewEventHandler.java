/*
 * Checks a call's return value: when it is null or a View, it is reported with the receiver to the
 * lifecycle hooks as a created view. Any other value is logged as an error, using a format string
 * decoded once at class load.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

class ViewEventHandler extends ProxyHandler {
    final LifecycleHooks lifecycleHooks;

    ViewEventHandler(LifecycleHooks lifecycleHooks) {
        super();
        this.lifecycleHooks = lifecycleHooks;
    }

    @Override
    public void onReturn(Method method, Object receiver, Object[] args, Object view) {
        // A null return is passed on as a null view rather than logged.
        if (view == null || view instanceof View) {
            lifecycleHooks.notifyViewCreated(receiver, (View)view);
        } else {
            Logger.logError(LifecycleHooks.className,
                    String.format(messageFormat, view));
        }
    }

    private static final String messageFormat;
    static {
        messageFormat = decode("");
    }

    // The string is stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 35;
                    break;
            }
            // The key follows the position modulo 5, so index 7 uses the third key; applying the
            // same mask again restores the input.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
