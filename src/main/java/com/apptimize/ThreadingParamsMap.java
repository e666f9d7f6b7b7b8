/*
 * A HashMap of parameters describing the client, filled once at construction. It copies the app
 * key, device id, app version, SDK version, device model and CPU ABI from a ClientInfo, adds the
 * given threading model and the current ApptimizeCore status, and stores each value under a key
 * taken from a constant string table. The owner and the threading model are also kept as fields.
 */
package com.apptimize;

import java.util.HashMap;

class ThreadingParamsMap extends HashMap<String, Object> {
    final String threadingModel;
    final ClientInfo owner;
    private static final String[] strings;
    /**
     * The map's values are the owner's field values at construction, so reassigning those fields
     * later does not change the map.
     */
    ThreadingParamsMap(final ClientInfo owner, final String threadingModel) {
        super();
        int counter = Apptimize.stateCounter;
        this.owner = owner;
        this.threadingModel = threadingModel;
        this.put(strings[2], this.owner.appKey);
        this.put(strings[6], this.owner.deviceId);
        this.put(strings[1], this.owner.appVersion);
        this.put(strings[4], this.owner.sdkVersion);
        this.put(strings[0], this.threadingModel);
        this.put(strings[7], this.owner.deviceModel);
        this.put(strings[5], this.owner.cpuAbi);
        // The status is fetched from ApptimizeCore at construction, not when the map is read.
        this.put(strings[3], ApptimizeCore.getStatus());
        if (RuntimeFlags.active) {
            counter++;
            Apptimize.stateCounter = counter;
        }
    }
    
    static {
        // Decodes the XOR-encoded string constants
        final String[] encoded = { "", "", "", "", "", "", "", "" };
        for (int i = 0; i < encoded.length; i++) {
            final char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                final int key;
                switch (j % 5) {
                    case 0:
                        key = 15;
                        break;
                    case 1:
                        key = 79;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 29;
                        break;
                    default:
                        key = 22;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            encoded[i] = new String(chars).intern();
        }
        strings = encoded;
    }
}
