/*
 * Robolectric tests of small helpers: deep comparison of values, unwrapping and rewrapping JSON,
 * and the server clock's adjustment of client times.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BasicsTest {

    @Test
    public void deepEqualsComparesNumbersMapsAndLists() {
        Map<String, Object> a = new HashMap<>();
        a.put("n", 1L);
        a.put("l", Arrays.asList(1.00001, "x"));
        Map<String, Object> b = new HashMap<>();
        b.put("n", 1.0);
        b.put("l", Arrays.asList(1, "x"));
        // Numbers compare by value across types and within a small tolerance, so 1L equals 1.0 and
        // 1.00001 equals 1.
        assertTrue(ValueComparator.deepEquals(a, b));
        b.put("extra", null);
        // A key mapped to null counts as absent, so the extra key doesn't break equality.
        assertTrue(ValueComparator.deepEquals(a, b));
        b.put("l", Arrays.asList(1, "x", 2));
        // Lists of different lengths are not equal.
        assertFalse(ValueComparator.deepEquals(a, b));
        // 1 and 1.01 differ, so the tolerance is below 0.01; null is not equal to 0.
        assertFalse(ValueComparator.deepEquals(1, 1.01));
        assertFalse(ValueComparator.deepEquals(null, 0));
    }

    @Test
    public void jsonConverterUnwrapsAndWrapsDeeply() throws Exception {
        JSONObject json = new JSONObject("{\"a\":1,\"b\":[true,{\"c\":null}],\"d\":\"s\"}");
        Object unwrapped = JsonConverter.unwrapJson(json);
        Map<?, ?> map = (Map<?, ?>) unwrapped;
        // JSON integers unwrap to Long, so the check needs 1L, not 1.
        assertEquals(1L, map.get("a"));
        List<?> list = (List<?>) map.get("b");
        assertEquals(Boolean.TRUE, list.get(0));
        // A JSON null inside a nested object unwraps to null.
        assertNull(((Map<?, ?>) list.get(1)).get("c"));
        // Only entries whose value is a String are kept, so of a, b and d only d remains.
        assertEquals(1, JsonConverter.toTypedMap(json, String.class).size());

        JSONObject back = JsonConverter.toJsonObject(map);
        assertTrue(back.get("b") instanceof JSONArray);
        // Wrapping the unwrapped map again gives JSON equal to the input.
        assertTrue(JsonConverter.jsonEquals(json, back));
        assertFalse(JsonConverter.jsonEquals(json, new JSONObject("{\"a\":2}")));
        // A key that is missing gives an empty map, not null.
        assertTrue(JsonConverter.getTypedMap("missing", json, Object.class).isEmpty());
    }

    @Test
    public void serverClockAdjustsPlausibleDatesOnly() {
        ServerClock clock = new ServerClock();
        long base = clock.getBaseTime();
        long dt = clock.elapsed();
        // A time reported against our own base time is returned unchanged.
        assertEquals(base + dt, clock.adjustTime(base + dt, base));
        // a client base far from ours is not trusted
        assertEquals(clock.oneHourAgo(), clock.adjustTime(base + dt, base - 24L * 3600 * 1000));
        // The delay until 10 ms after the base time can't exceed 10 ms, because time has already
        // passed since the base.
        assertTrue(clock.clampedDelay(base + 10) <= 10);
    }
}
