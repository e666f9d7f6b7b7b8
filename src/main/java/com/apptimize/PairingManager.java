/*
 * Decides whether this device pairs for developer use and runs at most one background pairing
 * request at a time. The first constructor works out whether pairing is enabled from a properties
 * override or the options. It then either marks the manager connected at once or starts a request
 * with a session code kept in PreferenceStore. awaitPairingResult blocks on that request and turns
 * pairingRequested into the connected state. notifyListener passes the combined state to a
 * ConnectionManager. The static helpers create, load and extend session codes that expire one hour
 * after they are written.
 */
package com.apptimize;

import android.content.Context;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class PairingManager {
    /**
     * Filled by the static initializer and used only by index, as preference keys, log messages
     * and the session-code format.
     */
    private static final String[] strings;
    public static final String logTag = PairingManager.class.getSimpleName();
    private final boolean devicePairingEnabled;
    final ApiClient store;
    final Context context;
    /**
     * Read after the pending request finishes; when true, the manager becomes connected and the
     * active flag is stored.
     */
    final AtomicBoolean pairingRequested = new AtomicBoolean(false);
    final AtomicBoolean connected;
    final AtomicReference<String> sessionCode;
    final String appToken;
    final String clientKey;
    final String appName;
    /**
     * Holds the most recent request so that a new one is not submitted while it is still running.
     */
    private final AtomicReference<Future<?>> pendingTask;
    private final AtomicReference<ConnectionManager> listener;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR obfuscation applied to the string table.
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys picked by its position modulo 5, so the
        // keys repeat every five characters; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public PairingManager(Context context, AppConfig settings, String appName, String clientKey,
                          String appToken, ApiClient store, ApptimizeOptions options,
                          Properties properties) {
        connected = new AtomicBoolean(false);
        pendingTask = new AtomicReference<Future<?>>(null);
        sessionCode = new AtomicReference<String>(null);
        listener = new AtomicReference<ConnectionManager>(null);

        this.store = store;
        this.appToken = appToken;
        this.context = context;
        this.clientKey = clientKey;
        this.appName = appName;

        Boolean override = PairingPolicy.parseOverride(properties);
        // A value parsed from the properties takes precedence over the options setting.
        devicePairingEnabled = override != null ? override.booleanValue() : options.isDevicePairingEnabled();
        // Pairing is considered only when it is enabled and the app is either not debuggable or
        // developer mode is not disabled.
        if (devicePairingEnabled &&
                (!AppInfo.isDebuggable(context, settings) || !options.isDeveloperModeDisabled())) {
            // Any one condition is enough to skip the request and mark the manager connected.
            // Inside this block a debuggable app always takes that path, because reaching it then
            // requires developer mode to be enabled, and isDebuggable makes this true.
            boolean pairingDisabled = PairingPolicy.isPairingDisabled(properties)
                    || AppInfo.isDebuggable(context, settings)
                    || PreferenceStore.getInstance().getBoolean(context, strings[13], false)
                    || PreferenceStore.getInstance().getBoolean(context, strings[12], false);

            if (pairingDisabled) {
                connected.set(true);
            } else {
                startPairing();
            }
        }
    }

    /**
     * Takes the connected and enabled states as given and reads no properties or preferences; no
     * request is started.
     */
    public PairingManager(Context context, AppConfig settings, String appName, String clientKey,
                          String appToken, ApiClient store, boolean isPairingActive,
                          boolean devicePairingEnabled) {
        connected = new AtomicBoolean(false);
        pendingTask = new AtomicReference<Future<?>>(null);
        sessionCode = new AtomicReference<String>(null);
        listener = new AtomicReference<ConnectionManager>(null);
        this.store = store;
        this.appToken = appToken;
        this.context = context;
        this.clientKey = clientKey;
        this.appName = appName;
        this.connected.set(isPairingActive);
        this.devicePairingEnabled = devicePairingEnabled;
    }

    private void startPairing() {
        // The code is reloaded from preferences on every call, so an expired code becomes null
        // here.
        sessionCode.set(loadSessionCode(context));
        Future<?> head = pendingTask.get();
        // Does nothing if already connected, if there is no valid code or token, or if the
        // previous request is still running; a finished or failed request is replaced.
        if (connected.get() || sessionCode.get() == null || appToken == null ||
                (head != null && !head.isDone())) {
            return;
        }
        pendingTask.set(Threads.executor.submit(new PairingRequestTask(this)));
    }

    /**
     * True once connected, or while the code loaded by the last start attempt was unexpired.
     */
    public boolean isActive() {
        return connected.get() || sessionCode.get() != null;
    }

    public boolean awaitPairingResult() {
        Future<?> task = pendingTask.get();
        if (task != null) {
            try {
                // Interruption and failure are only logged, so the method still goes on to clear
                // the task and check the result.
                task.get();
            } catch (InterruptedException e) {
                Logger.logError(logTag, strings[6], e);
            } catch (ExecutionException e) {
                Logger.logError(logTag, strings[4], e);
            }
            // Cleared so that a later restart can submit a new request.
            pendingTask.set(null);
            if (pairingRequested.get()) {
                connected.set(true);
                setPairingActive(context);
            } else {
                Logger.logWarning(logTag, strings[5] + sessionCode.get());
            }
        }
        // Without a pending task, this just returns the current state.
        return connected.get();
    }

    public boolean isDevicePairingEnabled() {
        return devicePairingEnabled;
    }

    /**
     * Persists the active flag so that later checks can read it from preferences.
     */
    public static void setPairingActive(Context context) {
        PreferenceStore.getInstance().putBoolean(context, strings[1], true);
        Logger.logDebug(logTag, strings[0]);
    }

    public void registerCallback(PairingCallback callback) {
        if (callback == null) {
            return;
        }
        // Callbacks are wired up only while pairing is enabled and not yet connected; otherwise
        // the callback is ignored.
        if (devicePairingEnabled && !connected.get()) {
            new CallbackRegistrar(context).register(callback);
            callback.setListener(new PairingListener(this));
        }
    }

    public void setListener(ConnectionManager listener) {
        this.listener.set(listener);
    }

    final void notifyListener() {
        if (listener.get() != null) {
            // Data collection is enabled only when both connected and pairing-enabled are true;
            // with no listener set, nothing happens.
            listener.get().setDataCollectionEnabled(connected.get() && devicePairingEnabled);
        }
    }

    public static String generateSessionCode(Context context) {
        // sessionCode only valid for an hour
        Date expirationDate = new Date((new Date()).getTime() + 3600 * 1000);
        SecureRandom random = new SecureRandom();
        // Each random part is between 0 and 65534. The expiry is the current time plus 3,600,000
        // ms, stored beside the code together with a false flag.
        String sessionCode = String.format(strings[9], random.nextInt(65535),
                random.nextInt(65535));
        PreferenceStore.getInstance().putString(context, strings[11], sessionCode);
        PreferenceStore.getInstance().putDate(context, strings[8], expirationDate);
        PreferenceStore.getInstance().putBoolean(context, strings[10], false);
        return sessionCode;
    }

    public static String loadSessionCode(Context context) {
        String sessionCode = PreferenceStore.getInstance().getString(context, strings[3], null);
        Date expiration = PreferenceStore.getInstance().getDate(context, strings[2], null);
        // Returns null when the code or expiry is missing or the expiry has passed, so a code that
        // expired a minute ago counts as none.
        return sessionCode == null || expiration == null || expiration.before(new Date()) ?
                null : sessionCode;
    }

    public static String refreshSessionCode(Context context) {
        // Only a code that is still valid is extended; an expired code is not revived.
        String sessionCode = loadSessionCode(context);
        if (sessionCode == null) {
            return null;
        }
        // reset sessionCode as active for another hour
        Date expirationDate = new Date((new Date()).getTime() + 3600 * 1000);
        PreferenceStore.getInstance().putDate(context, strings[7], expirationDate);
        return sessionCode;
    }

    /**
     * Goes through the same guards as the first attempt, so calling it while a request runs does
     * nothing.
     */
    final void restartPairing() {
        startPairing();
    }
}
