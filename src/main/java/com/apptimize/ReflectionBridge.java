/*
 * Connects to a reporter class found by name at run time. The constructor looks up two static
 * methods on it, one taking a tag and a Map and one taking a tag and a String array, and marks the
 * bridge available only if both are found. sendEvent and sendEventList then invoke those methods,
 * doing nothing when the bridge is unavailable and logging, not rethrowing, reflective failures.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Forwards error reports to an optional reporter class that is looked up by reflection.
 */
public class ReflectionBridge implements ReflectionHook {
    private static final String logTag = ReflectionBridge.class.getSimpleName();
    private Method mapMethod;
    private Method arrayMethod;

    private boolean available;

    public ReflectionBridge() {
        boolean originalVerbose = ReflectiveBridge.verbose;
        try {
            try {
                String className = strings[6];
                Class reporter = Class.forName(className);
                // getDeclaredMethod only sees methods declared on that class itself, not inherited
                // ones.
                mapMethod = reporter.getDeclaredMethod(strings[8], String.class, Map.class);
                arrayMethod = reporter.getDeclaredMethod(strings[4], String.class, String[].class);
                Logger.logImportantInfo(logTag, strings[7]);
            } catch (ClassNotFoundException e) {
                Logger.logImportantInfo(logTag, strings[5]);
            } catch (NoSuchMethodException e) {
                Logger.logImportantError(logTag, strings[3]);
            }
        } finally {
            // Runs even when a lookup throws, so if the Map method is found but the array method
            // is not, available stays false.
            available = mapMethod != null && arrayMethod != null;
        }

        if (BuildConfig.debug) {
            // In debug builds the flag ends up as the opposite of the value read at entry.
            ReflectiveBridge.verbose = !originalVerbose;
        }
    }

    @Override
    public boolean isEnabled() {
        return available;
    }

    @Override
    public String getSourceName() {
        return strings[2];
    }

    @Override
    public void sendEvent(String tag, Map<String, String> errorMap) {
        if (!available) {
            return;
        }
        try {
            // The null receiver means the target method must be static.
            mapMethod.invoke(null, tag, errorMap);
        } catch (IllegalAccessException e) {
            Logger.logImportantError(logTag, strings[0]);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the reporter arrives wrapped here and is logged but not
            // passed on to the caller.
            Logger.logImportantError(logTag, strings[1]);
        }
    }

    @Override
    public void sendEventList(String tag, String[] values) {
        if (!available) {
            return;
        }
        try {
            arrayMethod.invoke(null, tag, values);
        } catch (IllegalAccessException e) {
            Logger.logImportantError(logTag, strings[10]);
        } catch (InvocationTargetException e) {
            Logger.logImportantError(logTag, strings[9]);
        }
    }

    private static final String[] strings = decode(new String[] {
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    });

    // Strings are stored XOR-masked with a repeating five-character key
    private static String[] decode(String[] masked) {
        char[] key = { 99, 93, 106, 6, 5 };
        String[] decoded = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            char[] chars = masked[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] ^= key[j % key.length];
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }
}
