package com.apptimize;

import android.util.Base64;

/** Base64 text of bytes, and back. */
class Base64Codec {
    static String encode(byte[] bytes) {
        // NO_WRAP gives one line with no newlines; decode with DEFAULT also accepts wrapped input.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
