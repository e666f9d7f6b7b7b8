package com.apptimize;

import android.os.Messenger;

class MessengerProvider extends ObfuscatedLoaderBase<Messenger> {
    final ApptimizeService service;
    private static final String nullWarning;

    // decodes the obfuscated string constant
    static {
        char[] chars = "".toCharArray();
        int position = 0;
        do {
            int mask;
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
        } while (position < chars.length);
        nullWarning = new String(chars).intern();
    }

    MessengerProvider(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public Messenger load() {
        Messenger messenger = Apptimize.e().a();
        if (messenger == null) {
            Logger.logError(ApptimizeService.TAG, nullWarning);
        }

        return messenger;
    }
}
