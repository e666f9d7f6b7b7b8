/*
 * Supplies the Messenger from Apptimize's messenger bridge, logging an error under
 * ApptimizeService.TAG when the bridge has none.
 */
package com.apptimize;

import android.os.Messenger;

class MessengerProvider extends BaseLoader<Messenger> {
    final ApptimizeService service;
    private static final String nullWarning;

    // decodes the obfuscated string constant
    static {
        char[] chars = "".toCharArray();
        int position = 0;
        while (position < chars.length) {
            int mask;
            // The mask cycles by position % 5, so position 5 reuses the case-0 mask.
            switch (position % 5) {
                case 0:
                    mask = 94;
                    break;
                case 1:
                    mask = 114;
                    break;
                case 2:
                    mask = 6;
                    break;
                case 3:
                    mask = 105;
                    break;
                default:
                    mask = 80;
                    break;
            }
            chars[position] ^= mask;
            position++;
        }
        // intern returns the pooled instance, so equal strings share one object.
        nullWarning = new String(chars).intern();
    }

    MessengerProvider(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public Messenger load() {
        Messenger messenger = Apptimize.getMessengerBridge().getMessenger();
        // A null messenger is logged but still returned, so callers must handle null themselves.
        if (messenger == null) {
            Logger.logError(ApptimizeService.TAG, nullWarning);
        }

        return messenger;
    }
}
