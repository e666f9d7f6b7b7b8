/*
 * Forwards events to another analytics library found at runtime through reflection, without a
 * compile-time dependency on it. The constructor looks up the target class and two of its methods
 * and sets the enabled flag only when both are found. Before each send, ensureTarget makes sure a
 * target object is cached: it reads a static map of maps on that class, takes the first inner
 * value as the target, calls the getter on it to reach a second object and looks up a record
 * method there. sendEvent calls the track method on the target, and sendEventList calls the record
 * method on the second object with the values joined into one string.
 */
package com.apptimize;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReflectiveBridge implements ReflectionHook {
    private final static String logTag = ReflectiveBridge.class.getSimpleName();

    private final static String[] STRINGS;

    // Decodes the string table once at class load, XOR-ing each entry with a five-value rolling key.
    static {
        final String[] strings = new String[15];
        String key = "";
        int nextByte = 0;
        int currentCipher = -1;
        // Same pass counter as elsewhere: the default branch fills slot 0, cases 0 to 12 fill
        // slots 1 to 13, and case 13 fills slot 14 and leaves the loop.
        decode:
        while (true) {
            final char[] array = key.toCharArray();
            int n = 0;
            while (n < array.length) {
                int xor;
                // The key value repeats every five characters; character 12, for example, uses 12
                // % 5 = 2 and is XOR-ed with 18.
                switch (n % 5) {
                    case 0: {
                        xor = 34;
                        break;
                    }
                    case 1: {
                        xor = 47;
                        break;
                    }
                    case 2: {
                        xor = 18;
                        break;
                    }
                    case 3: {
                        xor = 54;
                        break;
                    }
                    default: {
                        xor = 118;
                        break;
                    }
                }
                array[n] = (char)(array[n] ^ xor);
                ++n;
            }
            final String s = new String(array).intern();
            switch (currentCipher) {
                default: {
                    strings[nextByte] = s;
                    nextByte = 1;
                    key = "";
                    currentCipher = 0;
                    break;
                }
                case 0: {
                    strings[nextByte] = s;
                    nextByte = 2;
                    key = "";
                    currentCipher = 1;
                    break;
                }
                case 1: {
                    strings[nextByte] = s;
                    nextByte = 3;
                    key = "";
                    currentCipher = 2;
                    break;
                }
                case 2: {
                    strings[nextByte] = s;
                    nextByte = 4;
                    key = "";
                    currentCipher = 3;
                    break;
                }
                case 3: {
                    strings[nextByte] = s;
                    nextByte = 5;
                    key = "";
                    currentCipher = 4;
                    break;
                }
                case 4: {
                    strings[nextByte] = s;
                    nextByte = 6;
                    key = "";
                    currentCipher = 5;
                    break;
                }
                case 5: {
                    strings[nextByte] = s;
                    nextByte = 7;
                    key = "";
                    currentCipher = 6;
                    break;
                }
                case 6: {
                    strings[nextByte] = s;
                    nextByte = 8;
                    key = "";
                    currentCipher = 7;
                    break;
                }
                case 7: {
                    strings[nextByte] = s;
                    nextByte = 9;
                    key = "";
                    currentCipher = 8;
                    break;
                }
                case 8: {
                    strings[nextByte] = s;
                    nextByte = 10;
                    key = "";
                    currentCipher = 9;
                    break;
                }
                case 9: {
                    strings[nextByte] = s;
                    nextByte = 11;
                    key = "";
                    currentCipher = 10;
                    break;
                }
                case 10: {
                    strings[nextByte] = s;
                    nextByte = 12;
                    key = "";
                    currentCipher = 11;
                    break;
                }
                case 11: {
                    strings[nextByte] = s;
                    nextByte = 13;
                    key = "";
                    currentCipher = 12;
                    break;
                }
                case 12: {
                    strings[nextByte] = s;
                    nextByte = 14;
                    key = "";
                    currentCipher = 13;
                    break;
                }
                case 13: {
                    strings[nextByte] = s;
                    break decode;
                }
            }
        }
        STRINGS = strings;
    }

    public static boolean verbose;

    /**
     * Class found by name in the constructor; null when the lookup failed.
     */
    private Class<?> targetClass;
    /**
     * Cached target taken from the static map; while it is null, each send attempts the lookup
     * again.
     */
    private Object target;
    /**
     * Object returned by the getter on the target; the record method is looked up on and invoked
     * on this object.
     */
    private Object instance;
    private Method trackMethod;
    private Method recordMethod;
    private Method getValueMethod;
    private boolean enabled;
    /**
     * Ensures a failure to resolve the target is logged only once per instance.
     */
    private boolean errorReported;

    /**
     * getDeclaredMethod finds only methods declared on the class itself, so an inherited track or
     * getter method counts as missing. A missing class is logged as info and a missing method as
     * an error, and neither escapes the constructor.
     */
    public ReflectiveBridge() {
        final boolean verboseMode = ReflectiveBridge.verbose;
        try {
            this.targetClass = Class.forName(ReflectiveBridge.STRINGS[5]);
            this.trackMethod = this.targetClass.getDeclaredMethod(ReflectiveBridge.STRINGS[4], String.class, Map.class);
            this.getValueMethod = this.targetClass.getDeclaredMethod(ReflectiveBridge.STRINGS[7], new Class[0]);
            Logger.logImportantInfo(ReflectiveBridge.logTag, ReflectiveBridge.STRINGS[6]);
        }
        catch (ClassNotFoundException ex) {
            Logger.logImportantInfo(ReflectiveBridge.logTag, ReflectiveBridge.STRINGS[2]);
        }
        catch (NoSuchMethodException ex) {
            Logger.logImportantError(ReflectiveBridge.logTag, ReflectiveBridge.STRINGS[3]);
        }
        finally {
            // Runs even after a failed lookup. enabled is true only when both the track and getter
            // methods resolved; if the class is missing, both stay null and every send returns at
            // once. The record method is not part of this check.
            boolean enabled;
            if (this.trackMethod != null && this.getValueMethod != null) {
                enabled = true;
            }
            else {
                enabled = false;
            }
            this.enabled = enabled;
            this.errorReported = false;
        }
        if (verboseMode) {
            BuildConfig.debug = !BuildConfig.debug;
        }
    }
    
    /**
     * get(null) reads the field as static, and the value is cast to a map whose values are
     * themselves maps; any other shape throws ClassCastException, which ensureTarget catches.
     * Returns the first inner value in iteration order, or null when every inner map is empty.
     */
    private Object findFirstEntry() throws NoSuchFieldException, IllegalAccessException {
        final boolean verboseMode = ReflectiveBridge.verbose;
        final List<Object> list = new ArrayList<Object>();
        final Field field = this.targetClass.getDeclaredField(ReflectiveBridge.STRINGS[14]);
        // Makes a private field readable; without it get would throw IllegalAccessException.
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }
        final Iterator<?> iterator = ((Map<?, ?>)field.get(null)).values().iterator();
        while (iterator.hasNext()) {
            for (final Object entry : ((Map<?, ?>)iterator.next()).values()) {
                list.add(entry);
                if (verboseMode) {
                    break;
                }
            }
            if (verboseMode) {
                break;
            }
        }
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }
    
    /**
     * Returns true at once when a target is cached; otherwise it tries to resolve one and returns
     * false on a null target or any exception. Failures don't stick: the next send tries again,
     * but only the first failure is logged.
     */
    private boolean ensureTarget() {
        if (this.target != null) {
            return true;
        }
        String localizedMessage = null;
        try {
            final Object target = this.findFirstEntry();
            if (target != null) {
                // Runs only for a non-null target; if either the getter or the record lookup
                // throws, the assignment below is skipped and target stays null.
                this.instance = this.getValueMethod.invoke(target, new Object[0]);
                this.resolveRecordMethod(this.instance);
            }
            this.target = target;
            if (this.target == null || ReflectiveBridge.verbose) {
                localizedMessage = ReflectiveBridge.STRINGS[10];
            }
        }
        catch (Exception ex) {
            // If the exception carries no message, nothing is logged, but target is still unset,
            // so the call still returns false.
            localizedMessage = ex.getLocalizedMessage();
        }
        if (!TextUtils.isEmpty(localizedMessage) && !this.errorReported) {
            // The failure text is put into the format entry before logging.
            final String format = String.format(ReflectiveBridge.STRINGS[9], localizedMessage);
            Logger.logImportantError(ReflectiveBridge.logTag, format);
            this.errorReported = true;
        }
        if (!TextUtils.isEmpty(localizedMessage)) {
            return false;
        }
        if (this.target == null) {
            return false;
        }
        return true;
    }
    
    /**
     * Looks the (String, Object) method up on the runtime class of o, declared directly on it; a
     * null o leaves recordMethod unchanged.
     */
    private void resolveRecordMethod(final Object o) throws NoSuchMethodException {
        if (o == null) {
            return;
        }
        this.recordMethod = o.getClass().getDeclaredMethod(ReflectiveBridge.STRINGS[8], String.class, Object.class);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getSourceName() {
        // Returns a fixed entry from the string table for every instance.
        return STRINGS[11];
    }

    /**
     * Drops the event without notice when disabled or when no target can be resolved. Invocation
     * failures are logged, not thrown; an exception inside the called method arrives as
     * InvocationTargetException.
     */
    @Override
    public void sendEvent(String eventName, Map<String, String> eventProperties) {
        if (!this.enabled) {
            return;
        }
        if (!this.ensureTarget()) {
            return;
        }
        final Method track = this.trackMethod;
        final Object target = this.target;
        final Object[] args = new Object[2];
        args[0] = eventName;
        // The property map is passed through as is, matching the (String, Map) parameters looked
        // up in the constructor.
        args[1] = eventProperties;
        try {
            track.invoke(target, args);
        }
        catch (IllegalAccessException ex) {
            Logger.logImportantError(ReflectiveBridge.logTag, ReflectiveBridge.STRINGS[0]);
        }
        catch (InvocationTargetException ex) {
            Logger.logImportantError(ReflectiveBridge.logTag, ReflectiveBridge.STRINGS[1]);
        }
    }

    @Override
    public void sendEventList(String eventName, String[] values) {
        if (!this.enabled) {
            return;
        }
        if (!this.ensureTarget()) {
            return;
        }
        final Method record = this.recordMethod;
        final Object instance = this.instance;
        final Object[] args = new Object[2];
        args[0] = eventName;
        // The values are joined into one string before the call; for example {"a", "b"} becomes
        // "[a, b]" and a null array becomes "null".
        args[1] = Arrays.toString(values);
        try {
            record.invoke(instance, args);
        }
        catch (IllegalAccessException ex) {
            Logger.logImportantError(ReflectiveBridge.logTag, ReflectiveBridge.STRINGS[13]);
        }
        catch (InvocationTargetException ex) {
            Logger.logImportantError(ReflectiveBridge.logTag, ReflectiveBridge.STRINGS[12]);
        }
    }
}
