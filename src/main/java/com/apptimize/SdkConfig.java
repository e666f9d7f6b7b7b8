/*
 * Holds process-wide SDK settings and status flags as public static fields, and loads the SDK's
 * public key when asked. Static initialization runs in textual order: the message table is decoded
 * first, then the field initializers assign their defaults, then the ConfigLock check may reset
 * some of them. Nothing here synchronizes reads or writes of the fields, and any code in the
 * process can change them directly.
 */
package com.apptimize;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SdkConfig {
    private static final String[] messages;

    // Decodes the XOR-masked message table.
    static {
        String[] decoded = new String[4];
        String[] encoded = {"", "", "", ""};

        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int position = 0;

            while (position < chars.length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 77;
                        break;
                    case 1:
                        key = 8;
                        break;
                    case 2:
                        key = 83;
                        break;
                    case 3:
                        key = 71;
                        break;
                    default:
                        key = 105;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }

            decoded[slot] = new String(chars).intern();
        }

        messages = decoded;
    }

    public static String appKey;
    public static String userId;
    public static String deviceId;
    public static boolean enabled = false;
    public static boolean debugMode = false;
    public static boolean loggingEnabled = false;
    public static boolean offline = false;
    public static boolean active = true;
    public static boolean connected = false;
    public static boolean configLoaded = false;
    public static boolean ready = false;
    public static boolean started = false;
    public static boolean fetching = false;
    public static boolean synced = false;
    public static boolean failed = false;
    public static boolean closed = false;
    public static boolean trackingEnabled = false;
    public static boolean paused = false;
    public static boolean locked = false;
    public static boolean dirty = false;
    public static boolean uploading = false;
    public static boolean forceUpdate = false;
    public static long lastUpdateTime = 0;
    public static int errorCount = 0;
    public static RolloutBucket state = RolloutBucket.UNSET;
    public static PublicKey publicKey = null;
    /**
     * Equals the simple class name, SdkConfig, and is used as the log tag.
     */
    public static final String TAG = SdkConfig.class.getSimpleName();

    static {
        // Runs after every field initializer above. It resets only the flags and identifiers
        // listed. active, started, fetching, uploading, dirty, lastUpdateTime, errorCount, state
        // and publicKey keep their initial values.
        if (ConfigLock.isLocked()) {
            enabled = false;
            debugMode = false;
            offline = false;
            connected = false;
            configLoaded = false;
            ready = false;
            synced = false;
            failed = false;
            closed = false;
            trackingEnabled = false;
            paused = false;
            appKey = null;
            userId = null;
            deviceId = null;
            locked = false;
            forceUpdate = false;
        }
    }

    /**
     * Builds an X.509 key spec from the key bytes, asks KeyFactory for the algorithm named by
     * messages[1], and stores the generated key in publicKey. Each checked failure is logged with
     * its own message and leaves publicKey as it was, which is null unless an earlier call
     * succeeded.
     */
    public static void loadPublicKey(){
        try {
            Logger.logVerbose(TAG, messages[3]);
            byte keyBytes[] = new byte[]{};
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(messages[1]);
            publicKey = keyFactory.generatePublic(spec);
        }catch (InvalidKeySpecException e) {
            Logger.logError(TAG, messages[0], e);
        }catch (NoSuchAlgorithmException e){
            Logger.logError(TAG, messages[2], e);
        }
    }
}
