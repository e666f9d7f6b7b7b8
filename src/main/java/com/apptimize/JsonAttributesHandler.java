/*
 * Turns an intercepted call that carries an event name and an optional JSONObject of attributes
 * into an event recorded with the default source. The JSON is converted to a map and filtered by
 * key type before recording. A JSONException during conversion is logged, and the event is then
 * not recorded at all.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class JsonAttributesHandler extends ProxyHandler {
    final ApiSyncer syncer;

    JsonAttributesHandler(ApiSyncer syncer) {
        this.syncer = syncer;
    }

    /**
     * Decoded once when the class loads, and used as the log message when conversion fails.
     */
    private final static String tag = decode("");

    // Reverses the XOR masking applied to the string literal.
    private static String decode(String encoded) {
        // The mask cycles every five characters, so index 5 uses the same mask as index 0.
        // Interning makes equal results share one instance.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 50;
                    break;
                case 2:
                    mask = 104;
                    break;
                case 3:
                    mask = 90;
                    break;
                default:
                    mask = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void onCall(Method method, Object proxy, Object[] args) {
        final String name = (String) args[0];
        final JSONObject json = (JSONObject) args[1];

        try {
            Map<String, Object> eventProperties = new HashMap<>();
            // With no JSON argument the event is still recorded, with an empty map.
            if (json != null) {
                eventProperties = MiscUtils.filterByKeyType(JsonConverter.toMap(json), String.class);
            }

            // The call sits inside the try, so a failed conversion skips recording entirely
            // instead of recording partial properties.
            syncer.sessionManager.recordEvent(name, EventSource.DEFAULT, eventProperties);
        } catch (JSONException e) {
            Logger.logInfo(ApiSyncer.TAG, tag, e);
        }
    }
}
