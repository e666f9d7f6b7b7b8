/*
 * Static helpers that share no state beyond a table of string constants and a log tag. They count
 * non-null arguments, filter a map by key type, format an exception with its stack trace, and
 * delete a file tree. They also compare values with null-tolerant and number-aware equality, read
 * the first token of a file, load a class by name without throwing, and set an AtomicReference
 * while returning the value.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

public class MiscUtils
{
    private static final String[] strings;
    private static final String tag;
    
    public static String getLabel() {
        return MiscUtils.strings[1];
    }
    
    /**
     * Counts the non-null entries of the varargs array; a call with no arguments gives 0.
     */
    public static int countNonNull(final Object... array) {
        final int instanceCount = BaseLoader.instanceCount;
        int n = 0;
        final int length = array.length;
        int index = 0;
        while (index < length) {
            n += ((array[index] != null) ? 1 : 0);
            ++index;
            if (instanceCount != 0) {
                break;
            }
        }
        return n;
    }
    
    /**
     * Builds a new HashMap holding only the entries whose key is an instance of clazz, keyed by
     * the cast key; null keys fail isInstance and are dropped, and the input map is not modified.
     */
    public static <T, U extends T, V> Map<U, V> filterByKeyType(final Map<T, V> map, final Class<U> clazz) {
        final int instanceCount = BaseLoader.instanceCount;
        final Map<U, V> filtered = new HashMap<>();
        for (final Map.Entry<T, V> entry : map.entrySet()) {
            if (clazz.isInstance(entry.getKey())) {
                filtered.put(clazz.cast(entry.getKey()), entry.getValue());
            }
            if (instanceCount != 0) {
                break;
            }
        }
        return filtered;
    }
    
    /**
     * The output starts with one line joining the class name and message with a constant
     * separator, where a null message prints as "null", followed by the full printed stack trace.
     */
    public static String stackTraceToString(final Exception ex) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        printWriter.println(ex.getClass().getName() + MiscUtils.strings[0] + ex.getMessage());
        ex.printStackTrace(printWriter);
        return stringWriter.toString();
    }
    
    /**
     * Works depth-first, deleting children before their directory, because File.delete cannot
     * remove a non-empty directory; the boolean results of delete are ignored.
     */
    public static void deleteRecursively(final File file) {
        final int instanceCount = BaseLoader.instanceCount;
        if (file.isDirectory()) {
            final File[] files = file.listFiles();
            // listFiles returns null on an I/O error, in which case only the delete of this entry
            // itself is attempted.
            if (files != null) {
                for (final File child : files) {
                    if (child != null) {
                        deleteRecursively(child);
                    }
                    if (instanceCount != 0) {
                        break;
                    }
                }
            }
        }
        file.delete();
    }
    
    public static boolean safeEquals(final Object a, final Object b) {
        // Two nulls are equal; otherwise the result is whatever a.equals(b) returns.
        return (a == null) ? (b == null) : a.equals(b);
    }
    
    public static boolean looseEquals(final Object a, final Object b) {
        // Two Numbers, possibly of different boxed types, are compared through
        // ValueComparator.numbersEqual; any other pair falls back to safeEquals.
        return (a instanceof Number && b instanceof Number) ? ValueComparator.numbersEqual((Number)a, (Number)b) : safeEquals(a, b);
    }
    
    /**
     * Returns the trimmed first token, an empty string for a file with no token, or null when the
     * file is missing or reading fails.
     */
    public static String readFirstToken(final File file) {
        // allowThreadDiskReads returns the previous policy, which the outer finally restores even
        // when reading fails.
        final StrictMode.ThreadPolicy allowThreadDiskReads = StrictMode.allowThreadDiskReads();
        String trim = null;
        try {
            if (file.exists()) {
                Logger.logLocalDebug(MiscUtils.tag, MiscUtils.strings[5] + file.getAbsolutePath());
                Scanner scanner = null;
                try {
                    final Scanner delimiter = new Scanner(file, MiscUtils.strings[6]);
                    scanner = delimiter.useDelimiter(MiscUtils.strings[2]);
                    String s;
                    if (scanner.hasNext()) {
                        s = scanner.next();
                        trim = s.trim();
                    }
                    else {
                        trim = "";
                    }
                }
                catch (Exception ex) {
                    Logger.logLocalError(MiscUtils.tag, MiscUtils.strings[8] + file.getAbsolutePath(), ex);
                }
                finally {
                    // The scanner stays null if the Scanner constructor threw, so close is only
                    // called on a scanner that was created.
                    if (scanner != null) {
                        scanner.close();
                    }
                }
            }
            else {
                Logger.logLocalDebug(MiscUtils.tag, MiscUtils.strings[4] + file.getAbsolutePath());
            }
        }
        finally {
            StrictMode.setThreadPolicy(allowThreadDiskReads);
        }
        Logger.logLocalDebug(MiscUtils.tag, MiscUtils.strings[7] + file.getAbsolutePath() + MiscUtils.strings[3] + trim + "");
        return trim;
    }
    
    /**
     * Returns null instead of throwing when the class is absent; errors other than
     * ClassNotFoundException from Class.forName, such as ExceptionInInitializerError, still
     * propagate.
     */
    public static Class<?> loadClassOrNull(final String name) {
        Class<?> forName = null;
        try {
            forName = Class.forName(name);
        }
        catch (ClassNotFoundException ex) {}
        return forName;
    }
    
    /**
     * Lets a caller store a value and use it in the same expression.
     */
    public static <T> T setAndReturn(final AtomicReference<T> atomicReference, final T value) {
        atomicReference.set(value);
        return value;
    }
    
    static {
        // Decodes the XOR-encoded string constants
        final String[] encoded = { "", "", "", "", "", "", "", "", "" };
        for (int i = 0; i < encoded.length; i++) {
            final char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                final int key;
                switch (j % 5) {
                    case 0:
                        key = 49;
                        break;
                    case 1:
                        key = 98;
                        break;
                    case 2:
                        key = 49;
                        break;
                    case 3:
                        key = 83;
                        break;
                    default:
                        key = 65;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            encoded[i] = new String(chars).intern();
        }
        strings = encoded;
        tag = MiscUtils.class.getSimpleName();
    }
}
