/*
 * Builds per-process state once, at construction, and exposes it to logging and reporting. The
 * constructor finds the current process name and derives storage keys and a cache file name from
 * it. It then reads two dated labels and a cache file, sets cachedKey when one of three conditions
 * holds, and loads the member and flagged sets from PreferenceStore. After that, logMessage writes
 * only while enabled is true, applyServerState can switch enabled on from server JSON, and
 * reportTo dispatches events built from the stored labels and cachedKey. The file methods use
 * cacheFile, which is non-null only when the constructor reached the KitKat-or-newer branch.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ConfigCache keeps per-process state in the cache directory and in shared storage, and logs
// messages while that state is set.
public class ConfigCache {
    private static final String TAG = ConfigCache.class.getSimpleName();
    /**
     * Lookup table filled once by the static block; every message, key and file prefix in the
     * class is read from it by index.
     */
    private static final String[] STRINGS = new String[43];

    static {
        String[] encoded = new String[] {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", ""
        };
        // Copies each decoded entry into STRINGS at the same index, so both arrays must keep their
        // 43 entries.
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    // Reverses the XOR obfuscation applied to the string literals above.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five characters; for example, index 7 gives 7 % 5 = 2 and uses
            // 89, the same value as indexes 2 and 12.
            switch (index % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns one shared instance for equal decoded strings.
        return new String(chars).intern();
    }

    // Each process has its own copy of this file.
    private final File cacheFile;
    private final Context appContext;
    private final boolean isMember;
    private String processName = "";
    /**
     * Label read for this process's entry; reportTo dispatches it once and then clears it.
     */
    DatedLabel fileEntry = null;
    DatedLabel referenceEntry = null;
    /**
     * Set by one of three constructor checks; while non-null it is appended to every logged
     * message and reported as a failure.
     */
    private String cachedKey = null;
    /**
     * Guarded by this object's lock in isEnabled, setEnabled, isUsable and applyServerState; it
     * decides whether logMessage writes anything.
     */
    private boolean enabled = false;
    private boolean flagged = false;
    private final boolean primary;

    /**
     * Has three outcomes: a process that is neither primary nor one of multiple processes is
     * enabled with no cache file, Android before KitKat is enabled the same way after one log
     * call, and any other process reads storage to decide its state. isMember is final, so each of
     * these branches assigns it exactly once.
     */
    public ConfigCache(Context context, AppConfig appConfig, boolean multipleProcesses, boolean primary) {
        appContext = context.getApplicationContext();
        this.primary = primary;

        boolean ignoreIsMember = false;
        if (primary || multipleProcesses) {
            // Older Android versions are not supported.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                isMember = ignoreIsMember;
                cacheFile = null;
                cachedKey = null;
                flagged = false;
                enabled = true;
                Apptimize.log(STRINGS[22]);
                return;
            }

            // A null process list or any failed lookup is caught, so processName stays empty and
            // the single-process keys and file name are used.
            if (multipleProcesses) {
                try {
                    int pid = android.os.Process.myPid();
                    ActivityManager manager = (ActivityManager)context.getSystemService(STRINGS[25]);
                    for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                        if (process.pid == pid) {
                            processName = process.processName;
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Keep the default (empty) process name.
                }
            }

            // Must run after processName is set, because buildEntryKey and buildSharedKey both
            // depend on it.
            fileEntry = DatedLabelStorage.takeLabel(context, appConfig, buildEntryKey());
            if (fileEntry != null)
                Logger.logLocalDebug(TAG, STRINGS[23] + fileEntry.getDate().getTime() + " " + fileEntry.getDate() + STRINGS[30] + fileEntry.getLabel());
            referenceEntry = DatedLabelStorage.readLabel(context, appConfig, buildSharedKey());
            if (referenceEntry != null)
                Logger.logLocalDebug(TAG, STRINGS[24] + referenceEntry.getDate().getTime() + " " + referenceEntry.getDate());

            // Reading the cache file on this thread is allowed explicitly.
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
            try {
                cacheFile = new File(context.getCacheDir(), buildFileName());
                cachedKey = readCacheFile();
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }

            // A cache file left from an earlier run is recorded once and then deleted, so the next
            // construction no longer finds it.
            if (cachedKey != null) {
                recordCurrentId();
                cacheFile.delete();
            }
            // This check runs even when the cache file already set cachedKey, and it overwrites
            // that value; in that case recordCurrentId runs twice.
            if (fileEntry != null && fileEntry.getLabel() != null && fileEntry.getLabel().length() > 0 && fileEntry.getLabel().split("").length > 0
                    && fileEntry.getLabel().split("")[0].equals(STRINGS[29])) {
                cachedKey = STRINGS[20];
                recordCurrentId();
            }

            // The process entry was touched less than a minute after the shared entry.
            if (cachedKey == null && fileEntry != null && referenceEntry != null && fileEntry.getDate().getTime() < referenceEntry.getDate().getTime() + 1 * 60 * 1000) {
                cachedKey = STRINGS[19];
                recordCurrentId();
            }

            Set<String> allMembers = loadSet(STRINGS[27]);
            isMember = allMembers.contains(MiscUtils.getLabel());
            Logger.logLocalDebug(TAG, STRINGS[28] + isMember + STRINGS[26] + allMembers);
            flagged = loadSet(STRINGS[21]).contains(MiscUtils.getLabel());
            // enabled starts out equal to flagged, so an unflagged process stays silent until
            // applyServerState or setEnabled turns it on.
            enabled = flagged;
        } else {
            isMember = ignoreIsMember;
            cacheFile = null;
            cachedKey = null;
            flagged = false;
            enabled = true;
        }
    }

    /**
     * The Scanner returns only the first token before the delimiter. An empty or unreadable file
     * throws inside the try, gets logged, and yields null, the same result as a missing file.
     */
    public String readCacheFile() {
        if (!cacheFile.exists()) {
            return null;
        }

        Scanner scanner = null;
        String contents = null;
        try {
            scanner = new Scanner(cacheFile, STRINGS[15]);
            contents = scanner.useDelimiter(STRINGS[14]).next();
        } catch (Exception e) {
            Logger.logLocalDebug(TAG, STRINGS[16] + MiscUtils.stackTraceToString(e));
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        return contents;
    }

    /**
     * Adds the current label to a stored JSON array of labels and writes it back through saveSet.
     */
    private void recordCurrentId() {
        String key = MiscUtils.getLabel();
        Logger.logImportantWarning(TAG, STRINGS[3] + cachedKey);
        Set<String> users = loadSet(STRINGS[5]);
        users.add(key);
        saveSet(STRINGS[4], (new JSONArray(users)).toString());
    }

    /**
     * The finally block makes sure the flag check still runs if parsing or saving the member set
     * throws. Apptimize.onStateChanged is called outside the lock, and only when enabled changes
     * from false to true.
     */
    public void applyServerState(final JSONObject jsonObject) {
        Set<String> flag = ConfigCache.parseSet(jsonObject, STRINGS[8]);
        try {
            Set<String> memberFlag = ConfigCache.parseSet(jsonObject, STRINGS[10]);
            saveSet(STRINGS[9], (new JSONArray(memberFlag)).toString());
        } finally {
            if (flag.contains(MiscUtils.getLabel())) {
                boolean changed = false;
                synchronized (this) {
                    if (!enabled) {
                        changed = true;
                    }
                    enabled = true;
                    flagged = true;
                }
                if (changed) {
                    Apptimize.onStateChanged();
                }
            }
        }
    }

    /**
     * An empty processName selects a different prefix, so a single-process run and a named process
     * never share a cache file name.
     */
    private String buildFileName() {
        if (processName.equals("")) {
            return STRINGS[1] + MiscUtils.getLabel();
        } else {
            return STRINGS[0] + processName + "" + MiscUtils.getLabel();
        }
    }

    private String buildEntryKey() {
        if (processName.equals("")) {
            return STRINGS[17];
        } else {
            return STRINGS[18] + processName;
        }
    }

    private String getCommonKey() {
        return STRINGS[11];
    }

    private String buildSharedKey() {
        if (processName.equals("")) {
            return STRINGS[7];
        } else {
            return STRINGS[6] + processName;
        }
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public String getEntryPath(Context context) {
        return DatedLabelStorage.getFile(context, buildEntryKey()).getAbsolutePath();
    }

    /**
     * SdkConfig.active chooses between the external data directory and the DatedLabelStorage
     * location, both for the same common key.
     */
    public String getFilePath(Context context) {
        if (SdkConfig.active) {
            File saveDirectory = AppInfo.getExternalDataDir(context);
            File cacheFile = new File(saveDirectory, getCommonKey());
            return cacheFile.getAbsolutePath();
        } else {
            return DatedLabelStorage.getFile(context, getCommonKey()).getAbsolutePath();
        }
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Builds the tag suffix in three steps: a label or primary/secondary marker, then cachedKey if
     * present, then the message. A log level outside these five cases writes nothing but still
     * returns true. A false result means the cache was disabled and nothing was logged.
     */
    public boolean logMessage(ApptimizeOptions.LogLevel logLevel, String tag, String message) {
        if (isEnabled()) {
            String tagSuffix = flagged
                    ? (STRINGS[36] + MiscUtils.getLabel() + STRINGS[31])
                    : primary ? STRINGS[33] : STRINGS[34];
            if (cachedKey != null) {
                tagSuffix += STRINGS[32] + cachedKey + "";
            }
            tagSuffix += STRINGS[35] + message;
            switch (logLevel) {
                case VERBOSE:
                    Logger.logImportantLocalVerbose(tag, tagSuffix);
                    break;
                case DEBUG:
                    Logger.logImportantLocalDebug(tag, tagSuffix);
                    break;
                case INFO:
                    Logger.logImportantLocalInfo(tag, tagSuffix);
                    break;
                case WARNING:
                    Logger.logImportantLocalWarning(tag, tagSuffix);
                    break;
                case ERROR:
                    Logger.logImportantLocalError(tag, tagSuffix);
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any IOException returns false, including a failure to look up the charset in getBytes. A
     * close failure in the inner finally also replaces the earlier true result with false. The
     * outer finally restores the previous StrictMode policy on every path.
     */
    public synchronized boolean writeCacheFile(String json) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(cacheFile);
                byte[] bytes = json.getBytes(STRINGS[2]);
                outputStream.write(bytes, 0, bytes.length);
                outputStream.flush();
            } catch (IOException e) {
                return false;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
            return true;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public synchronized void deleteCacheFile() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * True only when this process is neither in the member set nor enabled.
     */
    public synchronized boolean isUsable() {
        return !isMember && !enabled;
    }

    // Load a set of strings for the given storage key.
    private synchronized Set<String> loadSet(String key) {
        Set<String> result = new HashSet<String>();
        String stringValue = PreferenceStore.getInstance().getString(appContext, key, null);
        if (stringValue != null) {
            try {
                final JSONArray arrayValue = new JSONArray(stringValue);
                for (int i = 0; i < arrayValue.length(); i++) {
                    result.add(arrayValue.getString(i));
                }
            } catch (JSONException e) {
                Logger.logError(TAG, STRINGS[39], e);
            }
        } // else the storage was null, do nothing
        return result;
    }

    // Save a JSON string to the given storage key.
    private synchronized void saveSet(String key, String jsonString) {
        PreferenceStore.getInstance().putString(appContext, key, jsonString);
    }

    /**
     * A missing or non-array key yields an empty set. When the boolean key is true, the current
     * label is added even without any array.
     */
    private static Set<String> parseSet(final JSONObject jsonObject, final String key) {
        Set<String> result = new HashSet<String>();
        final JSONArray array = jsonObject.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    result.add(array.getString(i));
                } catch (JSONException e) {
                    // A bad entry is logged and skipped.
                    Logger.logError(TAG, STRINGS[13], e);
                }
            }
        }

        if (jsonObject.optBoolean(STRINGS[12])) {
            result.add(MiscUtils.getLabel());
        }

        return result;
    }

    /**
     * The label event is sent at most once because fileEntry is then set to null. The failure
     * event is not cleared, so every call sends it again: with cachedKey when that is non-empty,
     * or with an empty map when only isMember holds.
     */
    public void reportTo(AppConfig appConfig) {
        if (fileEntry != null) {
            Map<String, String> diskMetric = new HashMap<String, String>();
            if (fileEntry.getLabel() != null && fileEntry.getLabel().length() > 0) {
                diskMetric.put(STRINGS[38], fileEntry.getLabel());
            }
            appConfig.getEventBus().dispatch(GlobalEvents.CACHED_WITH_ID, diskMetric);
            fileEntry = null;
        }

        if (cachedKey != null && cachedKey.length() != 0) {
            Map<String, String> failMetric = new HashMap<String, String>();
            failMetric.put(STRINGS[37], cachedKey);
            appConfig.getEventBus().dispatch(GlobalEvents.USER_MIGRATION_FAILED, failMetric);
        } else if (isMember) {
            appConfig.getEventBus().dispatch(GlobalEvents.USER_MIGRATION_FAILED, new HashMap<String, String>());
        }
    }

    /**
     * Lists the DatedLabelStorage directory and stops at once when listFiles returns null or
     * nothing. Each file matching one of three name prefixes is passed to takeLabel under its own
     * name, and the returned label is discarded.
     */
    public static void deleteStaleFiles(Context context, AppConfig config) {
        File dir = DatedLabelStorage.getDirectory(context);
        File[] files = dir.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(STRINGS[40])
                    || file.getName().startsWith(STRINGS[42])
                    || file.getName().startsWith(STRINGS[41])) {
                DatedLabelStorage.takeLabel(context, config, file.getName());
            }
        }
    }
}
