/*
 * Builds a HashMap describing a JSONException raised for one ExperimentValue. It keeps the store,
 * value and exception in final fields and fills two entries at construction, under keys taken from
 * the class's decoded string table.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

@SuppressWarnings("serial")
class ErrorInfoMap extends HashMap<String, Object> {
    final DataStore dataStore;
    final ExperimentValue valueInfo;
    final JSONException error;

    ErrorInfoMap(DataStore dataStore, ExperimentValue valueInfo, JSONException error) {
        this.dataStore = dataStore;
        this.valueInfo = valueInfo;
        this.error = error;
        // Both valueInfo and its callback must be non-null, otherwise construction fails with
        // NullPointerException before any entry is added.
        put(strings[1], this.valueInfo.callback.getKey());
        put(strings[0], this.error.getMessage());
    }

    private static final String[] strings = decode(new String[] {
            "",
            ""
    });

    // Strings are stored XOR-masked with a repeating five-character key
    private static String[] decode(String[] masked) {
        char[] key = { 47, 124, 75, 72, 10 };
        String[] decoded = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            char[] chars = masked[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // j % key.length cycles the key, so the character at index 7 is XORed with key[2].
                chars[j] ^= key[j % key.length];
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }
}
