/*
 * Static equality helpers for parsed values: numbers match within a small tolerance whatever their
 * boxed type, and deepEquals recurses through maps and lists.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueComparator {
    /**
     * Absolute tolerance: 1 and 1.00005 match, 1 and 1.0002 do not.
     */
    private static double EPSILON = 0.0001;

    public static boolean deepEquals(Object a, Object b) {
        if (a == b) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        if (a instanceof Number && b instanceof Number) {
            return numbersEqual((Number) a, (Number) b);
        }

        if (a instanceof Map<?, ?> && b instanceof Map<?, ?>) {
            Map<?,?> mapA = (Map<?, ?>) a;
            Map<?,?> mapB = (Map<?, ?>) b;
            // Keys are taken from both maps and a missing key reads as null, so {a:null} equals
            // {}.
            Set<Object> keys = new HashSet<>();
            keys.addAll(mapA.keySet());
            keys.addAll(mapB.keySet());
            for (Object key : keys) {
                if (!deepEquals(mapA.get(key), mapB.get(key))) {
                    return false;
                }
            }

            return true;
        }

        if (a instanceof List<?> && b instanceof List<?>) {
            List<?> listA = (List<?>) a;
            List<?> listB = (List<?>) b;
            // Lists must match in length and then element by element, in order.
            if (listA.size() != listB.size()) {
                return false;
            }

            for (int i = 0; i < listA.size(); i++) {
                if (!deepEquals(listA.get(i), listB.get(i))) {
                    return false;
                }
            }

            return true;
        }

        // Anything else, including a number against a non-number, falls back to equals.
        return a.equals(b);
    }

    public static boolean safeEquals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    public static boolean mapsEqual(Map<String, Object> mapA, Map<String, Object> mapB) {
        // Unlike deepEquals, the key sets must be identical, and nested maps or lists are compared
        // with plain equals.
        if (!mapA.keySet().equals(mapB.keySet())) {
            return false;
        }
        for (String key : mapA.keySet()) {
            Object valueA = mapA.get(key);
            Object valueB = mapB.get(key);
            if (valueA == null || valueB == null) {
                if (valueA != valueB) {
                    return false;
                }
            } else if (valueA instanceof Number && valueB instanceof Number) {
                if (!numbersEqual((Number) valueA, (Number) valueB)) {
                    return false;
                }
            } else if (!valueA.equals(valueB)) {
                return false;
            }
        }
        return true;
    }

    public static boolean numbersEqual(Number a, Number b) {
        // NaN on either side makes the difference NaN, and NaN < EPSILON is false, so NaN never
        // matches here.
        double d = Math.abs(a.doubleValue() - b.doubleValue());
        return d < EPSILON;
    }
}
