package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * Rollout decides which rollout state applies to this device.
 */
public class Rollout {
    
    private final static String[] strings;

    private static final String logTag = Rollout.class.getSimpleName();

    private static void loadCachedState(final Context context) {
        if(SdkConfig.state != RolloutBucket.UNSET) {
            cachedState = SdkConfig.state;
            Logger.logLocalDebug(logTag, strings[1] + cachedState.getValue());
            return;
        }
        cachedState = RolloutBucket.UNSET;
        long state = cachedState.getValue();
        File rolloutValueFile = new File(strings[3], strings[4]);
        String stateStr = MiscUtils.readFirstToken(rolloutValueFile);
        if(stateStr != null) {
            try {
                state = Long.parseLong(stateStr);
            } catch(Exception e) {
                Logger.logError(logTag, strings[2] + stateStr, e);
            }
        }
        for(RolloutBucket s : RolloutBucket.values()) {
            if(s.getValue() == state) {
                cachedState = s;
                break;
            }
        }
        if(stateStr != null) {
            Logger.logLocalDebug(logTag, strings[0] + cachedState.getValue());
        }
    }

    /**
     * Configures Rollout for use, checking for any previous rollout state on disk.
     *
     * @param context context used to access the disk
     * @param deviceId deviceId for this device
     * @param developerMode developer mode settings for this device
     */

    public static void initialize(final android.content.Context context, final String deviceId, final DeveloperMode developerMode) {

        currentState = RolloutBucket.DEFAULT;
        loadCachedState(context);
        UUID uuid;
        try {
            uuid = UUID.fromString(deviceId);
        } catch(Exception e) {
            return;
        }
        if(developerMode.isEnabled() && cachedState != RolloutBucket.UNSET) {
            currentState = cachedState;
        } else if(developerMode.isEnabled() && developerMode.isLocked()) {
            currentState = RolloutBucket.ACTIVE;
        } else if(developerMode.isEnabled()) {
            currentState = RolloutBucket.DEFAULT;
        } else if(cachedState != RolloutBucket.UNSET) {
            currentState = cachedState;
        } else if(developerMode.isLocked()) {
            currentState = isInBucket(uuid, RolloutBucket.ACTIVE)
                               ? RolloutBucket.ACTIVE
                               : RolloutBucket.INACTIVE;
            if(currentState == RolloutBucket.ACTIVE && isInBucket(uuid, RolloutBucket.FORCED)) {
                currentState = RolloutBucket.FORCED;
            }
        } else if(isInBucket(uuid, RolloutBucket.WAITING)) {
            currentState = RolloutBucket.WAITING;
        } else if(isInBucket(uuid, RolloutBucket.FORCED)) {
            currentState = RolloutBucket.FORCED;
        }
        Logger.logLocalDebug(logTag, strings[5] + currentState.getValue());

    }

    /**
     * The current state of the Rollout rules engine.
     */

    static private RolloutBucket currentState = RolloutBucket.UNSET;
    /**
     * @return the numeric value of the current rollout state
     */
    public static int currentValue() {
        return currentState.getValue();
    }
    
    /**
     * @return whether the current rollout state is an active one
     */
    public static boolean isActive() {
        return currentState == RolloutBucket.ACTIVE || currentState == RolloutBucket.FORCED;
    }

    /**
     * @return whether the current rollout state is the waiting state
     */
    public static boolean isWaiting() {
        return currentState == RolloutBucket.WAITING;
    }

    /**
     * @return whether the current rollout state is the forced state
     */
    public static boolean isForced() {
        return currentState == RolloutBucket.FORCED;
    }

    /**
     * @param uuid The device UUID currently used.
     * @param s The current state
     * @return whether the fraction given by the low 7 hex digits of the device UUID is less than the ratio of the given state
     */
    private static boolean isInBucket(final UUID uuid, final RolloutBucket s) {
        if(cachedState == s) {
            return true;
        }
        return ((double)(uuid.getLeastSignificantBits() & 0x0FFFFFFF)) / 0x0FFFFFFF < s.getFraction();
    }

    /** The cached rollout state. This is set to UNSET if no rollout value can be loaded. */
    static private RolloutBucket cachedState = RolloutBucket.UNSET;

    static {

        final String[] s = new String[] { "", "", "", "", "", "" };

        // Decodes the obfuscated string table.
        for (int n = 0; n < s.length; n++) {
            char[] chars = s[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 25;
                        break;
                    case 1:
                        key = 95;
                        break;
                    case 2:
                        key = 11;
                        break;
                    case 3:
                        key = 84;
                        break;
                    default:
                        key = 22;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            s[n] = new String(chars).intern();
        }
        strings = s;
    }


}
