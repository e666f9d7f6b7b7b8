/*
 * Decides whether the device is treated as offline by combining a manual offline flag with a
 * throttled check of the system's active network. The constructor loads the manual flag from
 * PreferenceStore and lets a non-null constructor argument override it. Each change made through
 * updateOfflineState is reported to an EventTracker and written to PreferenceStore.
 * isNetworkOffline returns true at once when the manual flag is set; otherwise it calls
 * checkNetworkAvailable, whose result is cached in static fields and refreshed at most once per
 * 1000 units of the clock's elapsed value. As a Stopwatch it reports elapsed as 1 when offline and
 * 0 otherwise, and start, stop and reset do nothing.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityMonitor implements Stopwatch
{
    private static final String tag;
    /**
     * Clock value of the last network check, shared by all instances; it is null until the first
     * check, so the first call always queries the system.
     */
    public static Long lastCheckTime;
    /**
     * Result of the last network check, returned unchanged between refreshes.
     */
    private static boolean cachedOffline;
    private static final String[] strings;
    private final Context appContext;
    private boolean offline;
    private AppConfig settings;
    private EventTracker watcher;
    
    /**
     * The preference is read after the tracker is built, so a non-null offline argument is applied
     * last through updateOfflineState, wins over the stored value, and is reported and stored. A
     * null argument leaves the stored value in place.
     */
    public ConnectivityMonitor(final Context context, final Boolean offline, final AppConfig settings) {
        this.offline = false;
        this.appContext = context.getApplicationContext();
        this.settings = settings;
        try {
            this.watcher = new EventTrackerBuilder(this).addHandler(ConnectivityMonitor.strings[2], ConnectivityMonitor.class.getDeclaredMethod("", boolean.class)).build(settings.getTaskFactory());
        }
        catch (NoSuchMethodException ex) {
            Logger.logImportantError(ConnectivityMonitor.tag, ConnectivityMonitor.strings[0], ex);
            this.watcher = new EventTrackerBuilder(this).build(settings.getTaskFactory());
        }
        this.offline = PreferenceStore.getInstance().getBoolean(context, ConnectivityMonitor.strings[1], false);
        if (offline != null) {
            this.updateOfflineState(offline.booleanValue());
        }
    }
    
    /**
     * Static and synchronized, so checks from all instances are serialized on the class and share
     * one cached result.
     */
    public static synchronized boolean checkNetworkAvailable(final Context context, final ServerClock serverClock) {
        final boolean shortCircuit = EventJson.shortCircuit;
        final long nextElapsed = serverClock.nextElapsed();
        // Throttle example: after a check at 5000, a call at 5600 reuses the cached result and a
        // call at 6000 queries again.
        if (ConnectivityMonitor.lastCheckTime == null || nextElapsed >= ConnectivityMonitor.lastCheckTime + 1000L) {
            final String permission = ConnectivityMonitor.strings[5];
            // A result of 0 is PackageManager.PERMISSION_GRANTED; without the permission the
            // device is reported as online instead of being queried.
            if (context.getApplicationContext().checkCallingOrSelfPermission(permission) == 0) {
                final NetworkInfo activeNetworkInfo = ((ConnectivityManager)context.getSystemService(ConnectivityMonitor.strings[4])).getActiveNetworkInfo();
                // A missing active network, or one that is neither connected nor connecting,
                // counts as offline.
                if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
                    Logger.logImportantLocalDebug(ConnectivityMonitor.tag, ConnectivityMonitor.strings[6]);
                    ConnectivityMonitor.cachedOffline = true;
                    if (shortCircuit) {
                        ConnectivityMonitor.cachedOffline = false;
                    }
                }
                else {
                    ConnectivityMonitor.cachedOffline = false;
                }
                if (shortCircuit) {
                    ConnectivityMonitor.cachedOffline = false;
                }
            }
            else {
                ConnectivityMonitor.cachedOffline = false;
            }
            // The timestamp advances whether or not the permission was granted, so a denied
            // permission is also rechecked only after the interval.
            ConnectivityMonitor.lastCheckTime = nextElapsed;
        }
        return ConnectivityMonitor.cachedOffline;
    }
    
    public synchronized boolean getOffline() {
        return this.offline;
    }
    
    /**
     * The manual flag takes priority and skips the system query entirely.
     */
    public synchronized boolean isNetworkOffline() {
        if (this.offline) {
            Logger.logImportantLocalDebug(ConnectivityMonitor.tag, ConnectivityMonitor.strings[3]);
            return true;
        }
        return checkNetworkAvailable(this.appContext, this.settings.getClock());
    }
    
    /**
     * Maps the offline flag onto the Stopwatch contract; updateOfflineState sends this number as
     * the reported value.
     */
    @Override
    public synchronized long elapsed() {
        return this.offline ? 1L : 0L;
    }
    
    @Override
    public void reset() {
    }
    
    private synchronized void setOffline(final boolean offline) {
        this.offline = offline;
    }
    
    @Override
    public void start() {
    }
    
    @Override
    public void stop() {
    }
    
    public synchronized void updateOfflineState(final boolean offline) {
        // The flag must be set before elapsed() is read, so the report carries the new state (1 or
        // 0) together with the boolean.
        this.setOffline(offline);
        this.watcher.report(ConnectivityMonitor.strings[8], this.elapsed(), new Object[]{Boolean.valueOf(offline)});
        PreferenceStore.getInstance().putBoolean(this.appContext, ConnectivityMonitor.strings[7], offline);
    }
    
    static {
        // Decodes the XOR-encoded string constants
        final String[] encoded = { "", "", "", "", "", "", "", "", "" };
        for (int i = 0; i < encoded.length; i++) {
            final char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                final int key;
                switch (j % 5) {
                    case 0:
                        key = 78;
                        break;
                    case 1:
                        key = 115;
                        break;
                    case 2:
                        key = 113;
                        break;
                    case 3:
                        key = 11;
                        break;
                    default:
                        key = 25;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            encoded[i] = new String(chars).intern();
        }
        strings = encoded;
        tag = ConnectivityMonitor.class.getSimpleName();
        lastCheckTime = null;
    }
}
