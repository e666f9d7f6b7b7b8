/*
 * Answers questions about the running app and device: the package version and first-launch state
 * kept in PreferenceStore, the current Activity, debuggable and signing status, CPU ABI, process
 * names, and how work reaches the main thread. Package lookups go through getPackageInfo, which a
 * counter in SdkConfig can make throw once. The callers that use it catch that RuntimeException
 * and fall back to a default. Facts that stay fixed for a process (launch state, version change,
 * debuggable status, ABI) are cached in static fields that start null and are filled on the first
 * request. Log text and lookup keys come from a table decoded once in the static initializer.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
    public static final String logTag;
    /**
     * Null until checkAppVersion runs, then true only when no version string had been stored
     * before; filled together with versionChanged, so either getter fills both.
     */
    private static Boolean isFirstLaunch;
    /**
     * Null until checkAppVersion runs, then true when the stored version string was missing or
     * differed from the current one.
     */
    private static Boolean versionChanged;
    private static Thread workerThread;

    /**
     * One-character strings that a signing certificate's subject must all contain for
     * hasTrustedSignature to accept it.
     */
    private static final Set<String> requiredCertChars;

    /**
     * Bound to the main looper when one exists; when it is null, postToMainThread sends work to an
     * executor instead.
     */
    private static Handler mainHandler;
    /**
     * Result of hasTrustedSignature, written and read only inside the synchronized isDebuggable,
     * so it is computed at most once even when false.
     */
    private static Boolean isDebuggableCache;
    /**
     * First ABI reported by the platform, filled lazily by getCpuAbi and reused afterwards.
     */
    private static String cpuAbi;
    /**
     * Decoded table that the rest of the class reads by position.
     */
    static final String[] strings;

    static {
        // Encoded string table, decoded once when the class is loaded
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""};
        // Each entry is decoded once into a new array, and the table is published only after every
        // entry is done.
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;

        try {
            logTag = AppInfo.class.getSimpleName();
            isFirstLaunch = null;
            versionChanged = null;
            workerThread = null;

            // Built from three table entries; as a set, order does not matter and duplicates
            // collapse.
            requiredCertChars = new HashSet<String>(Arrays.asList(new String[]{strings[52], strings[51], strings[50]}));

            // The handler is created only when a main looper exists, so that postToMainThread can
            // test it for null.
            mainHandler = (Looper.getMainLooper() == null) ? null : new Handler(Looper.getMainLooper());
            isDebuggableCache = null;
            cpuAbi = null;
        } catch (final RuntimeException e) {
            throw e;
        }
    }

    /**
     * XORs each char with one of five masks chosen by its index mod 5 (27, 66, 110, 63, 44 in
     * turn). For example index 7 gives 7 % 5 = 2, so that char is XORed with 110. XOR undoes
     * itself, so applying the same masks twice returns the input. The result is interned, so equal
     * entries share one instance.
     */
    private static String decode(final String value) {
        final char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int mask;
            switch (index % 5) {
                case 0:
                    mask = 27;
                    break;
                case 1:
                    mask = 66;
                    break;
                case 2:
                    mask = 110;
                    break;
                case 3:
                    mask = 63;
                    break;
                default:
                    mask = 44;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Reads the value under key strings[11]. Only when it is absent does ValueLoader run inside a
     * PreferenceStore edit, holding the shared reference. Whatever the reference holds afterwards
     * is returned, so null is still possible.
     */
    public static String loadStoredValue(final Context context, final AppConfig appConfig) {
        final Context appContext = context.getApplicationContext();
        final AtomicReference<String> stored = new AtomicReference<>(null);
        try {
            stored.set(PreferenceStore.getInstance().getString(appContext, strings[11], null));

            if (stored.get() == null) {
                PreferenceStore.getInstance().edit(appContext, new ValueLoader(stored));
            }

            return stored.get();
        } catch (final RuntimeException e) {
            throw e;
        }
    }

    /**
     * On the first call of this method or hasVersionChanged, checkAppVersion fills both cached
     * flags. Later calls return the cache without touching preferences.
     */
    public static boolean isFirstLaunch(final Context context, final AppConfig appConfig) {
        try {
            if (isFirstLaunch == null) {
                checkAppVersion(context, appConfig);
            }
            return isFirstLaunch;
        } catch (final RuntimeException e) {
            throw e;
        }
    }

    public static boolean hasVersionChanged(final Context context, final AppConfig appConfig) {
        try {
            if (versionChanged == null) {
                checkAppVersion(context, appConfig);
            }
            return versionChanged;
        } catch (final RuntimeException e) {
            throw e;
        }
    }

    /**
     * Both flags are set false first, so if the package cannot be read both report false and no
     * later call retries. The version key joins name and code, e.g. "2.1" and 42 give "2.1 42". A
     * first launch always also counts as a version change. The stored string is rewritten only
     * when it differs.
     */
    private static void checkAppVersion(final Context context, final AppConfig appConfig) {
        isFirstLaunch = false;
        versionChanged = false;
        final PackageInfo packageInfo;
        try {
            packageInfo = getPackageInfo(context, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.logError(logTag, strings[32], e);
            return;
        } catch (final RuntimeException e) {
            Logger.logError(logTag, strings[32], e);
            return;
        }

        final String appVersionName = packageInfo.versionName;
        final int appVersionCode = packageInfo.versionCode;
        final String appVersion = appVersionName + " " + appVersionCode;

        final String storedAppVersion = PreferenceStore.getInstance().getString(context, strings[34], null);
        isFirstLaunch = (storedAppVersion == null);

        // A null stored value means first launch; any mismatch, including a code bump with an
        // unchanged name, counts as a change.
        if (storedAppVersion == null || !appVersion.equals(storedAppVersion)) {
            versionChanged = true;
            PreferenceStore.getInstance().putString(context, strings[34], appVersion);
        }
    }

    public static String getStoredSetting(final Context context) {
        return PreferenceStore.getInstance().getString(context, strings[40], null);
    }

    public static void storeSetting(final Context context, final String settings) {
        // The write happens inside a PreferenceStore edit through SettingWriter, not through a
        // direct put like checkAppVersion uses.
        PreferenceStore.getInstance().edit(context, new SettingWriter(settings));
    }

    public static boolean isMainThread() {
        try {
            return Looper.getMainLooper() == Looper.myLooper();
        } catch (final RuntimeException e) {
            throw e;
        }
    }

    /**
     * Returns false when findActivity finds no Activity.
     */
    public static boolean hasWindowFocus(final Context context) {
        final Activity activity = findActivity(context);
        try {
            return activity != null && activity.hasWindowFocus();
        } catch (final RuntimeException e) {
            throw e;
        }
    }

    /**
     * Tries the context itself, then one level of ContextWrapper base context, then reflection. In
     * the reflective path, the class named strings[26] supplies a holder through its static
     * no-argument method strings[24]. The holder's field strings[23] is read as a map of records,
     * and the activity comes from the first record whose boolean field strings[19] is false. Any
     * reflective failure is logged locally and ends in null.
     */
    @SuppressWarnings("unchecked")
    public static Activity findActivity(final Context context) {
        // Read once at entry; when nonzero, the record loop looks at only the first record.
        final int loopFlag = Apptimize.flowFlag;
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            final Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }
        // The reflective path runs only when openGuardedCall returns true, and the finally block
        // then always calls closeGuardedCall, even on an early return.
        if (ApptimizeCore.openGuardedCall()) {
            try {
                final Class<?> holderClass = Class.forName(strings[26]);
                final Object holder = holderClass.getMethod(strings[24]).invoke(null);

                final Field mapField = holderClass.getDeclaredField(strings[23]);
                mapField.setAccessible(true);
                final Object mapValue = mapField.get(holder);

                // A missing map gives null; the finally block still closes the guarded call.
                if (mapValue == null) {
                    return null;
                }

                // The activity of the first record whose boolean field is false is returned
                for (final Object record : ((Map<Object, Object>) mapValue).values()) {
                    final Class<?> recordClass = record.getClass();
                    final Field flagField = recordClass.getDeclaredField(strings[19]);
                    flagField.setAccessible(true);
                    if (!flagField.getBoolean(record)) {
                        final Field activityField = recordClass.getDeclaredField(strings[25]);
                        activityField.setAccessible(true);
                        return (Activity) activityField.get(record);
                    }

                    if (loopFlag != 0) {
                        break;
                    }
                }
            } catch (final ClassNotFoundException me) {
                Logger.logLocalError(logTag, strings[22], me);
            } catch (final IllegalAccessException e) {
                Logger.logLocalError(logTag, strings[31], e);
            } catch (final InvocationTargetException e) {
                Logger.logLocalError(logTag, strings[21], e);
            } catch (final NoSuchFieldException e) {
                Logger.logLocalError(logTag, strings[27], e);
            } catch (final NoSuchMethodException e) {
                Logger.logLocalError(logTag, strings[30], e);
            } catch (final ClassCastException e) {
                Logger.logLocalError(logTag, strings[20], e);
            } catch (final NullPointerException e) {
                Logger.logLocalError(logTag, strings[29], e);
            } catch (final Exception e) {
                Logger.logLocalError(logTag, strings[28], e);
            } finally {
                ApptimizeCore.closeGuardedCall();
            }
        }
        return null;
    }

    /**
     * Synchronized so the cache is filled once. True when the app is flagged debuggable or one of
     * its signing certificates matches the required characters.
     */
    public synchronized static boolean isDebuggable(final Context context, final AppConfig appConfig) {
        try {
            if (isDebuggableCache == null) {
                isDebuggableCache = hasTrustedSignature(context, appConfig);
            }
            return isDebuggableCache;
        } catch (final RuntimeException e) {
            throw e;
        }
    }

    /*
     * True for a debuggable application, or when the subject of one of the signing
     * certificates, split into single characters, contains all required entries.
     */
    private static boolean hasTrustedSignature(final Context context, final AppConfig appConfig) {
        final int loopFlag = Apptimize.flowFlag;
        try {
            // The debuggable flag on the context's application info short-circuits before any
            // signatures are read.
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                return true;
            }
        } catch (final RuntimeException e) {
            throw e;
        }

        final PackageInfo packageInfo;
        try {
            // Any failure to read the signatures logs a warning and reports false.
            packageInfo = getPackageInfo(context, PackageManager.GET_SIGNATURES);
        } catch (final PackageManager.NameNotFoundException nnf) {
            Logger.logImportantWarning(logTag, strings[2], nnf);
            return false;
        } catch (final RuntimeException e) {
            Logger.logImportantWarning(logTag, strings[2], e);
            return false;
        }

        final CertificateFactory certificateFactory;
        try {
            // The certificate type comes from the table; if the factory cannot be created the
            // result is false.
            certificateFactory = CertificateFactory.getInstance(strings[3]);
        } catch (final CertificateException e) {
            Logger.logImportantWarning(logTag, strings[0], e);
            return false;
        }

        // Each signature is parsed independently; a CertificateException on one logs a warning and
        // moves on to the next, unless the entry flag stops the loop.
        for (final Signature signature : packageInfo.signatures) {
            try {
                final X509Certificate x509 = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));

                final String x500FullStr = x509.getSubjectX500Principal().getName();
                // The subject is reduced to its distinct characters, e.g. "CN=ab" gives {C, N, =,
                // a, b}, so only presence counts, not order or repetition.
                final String[] xSplit = x500FullStr.split("");
                final HashSet<String> xSet = new HashSet<String>(Arrays.asList(xSplit));

                if (xSet.containsAll(requiredCertChars)) {
                    return true;
                }

                // A report with the certificate goes onto the event bus only when the package is
                // flagged debuggable and a config was passed in.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
                        appConfig != null) {
                    appConfig.getEventBus().dispatch(GlobalEvents.UNTRUSTED_CERTIFICATE, new CertificateReport(x509));
                }
            } catch (final CertificateException ce) {
                Logger.logWarning(logTag, strings[1], ce);
            }

            // With a nonzero entry flag, only the first signature is examined before returning
            // false.
            if (loopFlag != 0) {
                return false;
            }
        }

        return false;
    }

    /**
     * An explicit name in the options wins. Otherwise it builds the model plus the first six chars
     * of the id, e.g. "Pixel 7" and "a1b2c3d4" give "Pixel 7 a1b2c3". An id shorter than six chars
     * throws.
     */
    public static String getDeviceName(final ApptimizeOptions options, final String anonymousUserId) {
        try {
            if (options.getDeviceName() != null) {
                return options.getDeviceName();
            }
            return android.os.Build.MODEL + " " + anonymousUserId.substring(0, 6);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Five fields go in: two fixed table values, the OS release, the background flag, and the
     * version name, which may be the fallback from getVersionName.
     */
    public static JSONObject buildDeviceInfo(final Context context, final boolean appInBackground) throws JSONException {
        final JSONObject result = new JSONObject();
        result.put(strings[41], strings[47]);
        result.put(strings[46], strings[44]);
        result.put(strings[42], android.os.Build.VERSION.RELEASE);
        result.put(strings[43], appInBackground);
        result.put(strings[45], getVersionName(context));
        return result;
    }

    /**
     * Below API 21 it uses the single CPU_ABI value, otherwise the first, most preferred entry of
     * SUPPORTED_ABIS. Concurrent first calls can only store the same value.
     */
    public static String getCpuAbi() {
        try {
            if (cpuAbi != null) {
                return cpuAbi;
            }

            if (android.os.Build.VERSION.SDK_INT < 21) {
                cpuAbi = Build.CPU_ABI;
            } else {
                cpuAbi = Build.SUPPORTED_ABIS[0];
            }
            return cpuAbi;
        } catch (final RuntimeException e) {
            throw e;
        }
    }

    /**
     * True only when the ABI has the strings[7] prefix, is not exactly strings[6], and is not
     * classified as x86 by isX86.
     */
    public static boolean isArm() {
        final String cpuAbi = getCpuAbi();

        try {
            if (!cpuAbi.startsWith(strings[7])) {
                return false;
            }

            if (cpuAbi.equals(strings[6])) {
                return false;
            }

            if (isX86()) {
                return false;
            }
        } catch (final RuntimeException e) {
            throw e;
        }

        return true;
    }

    public static boolean isX86() {
        final String cpuAbi = getCpuAbi();

        try {
            // Either an exact match or a prefix match counts.
            if (cpuAbi.equals(strings[13]) || cpuAbi.startsWith(strings[12])) {
                return true;
            }
        } catch (final RuntimeException e) {
            throw e;
        }

        return false;
    }

    public static boolean isAbi64Bit() {
        // Decided only by the ABI's suffix.
        return getCpuAbi().endsWith(strings[15]);
    }

    public static boolean isAbiMatch() {
        return getCpuAbi().equals(strings[10]);
    }

    /**
     * On the main thread the ClipDataTask runs inline. Otherwise a TaskThread runs it and the
     * caller blocks in join, so the call returns only after the task finishes or the wait is
     * interrupted.
     */
    public static void runOnMainOrThread(final Context context, final ClipData clip, final String savedMetadata) {
        final Runnable action = new ClipDataTask(context, clip, savedMetadata);
        if (isMainThread()) {
            action.run();
            return;
        }

        final Thread worker = new TaskThread(action, savedMetadata);
        worker.start();
        try {
            worker.join();
        } catch (final InterruptedException ie) {
            Logger.logImportantInfo(logTag, strings[48] + savedMetadata + strings[49]);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Compares the package's declared process name with the name found for this pid. A lookup
     * failure logs an error and gives false, as does an empty name from getProcessName unless the
     * declared name is also empty.
     */
    public static boolean isMainProcess(final Context context) {
        try {
            final PackageInfo info = getPackageInfo(context, 0);
            return (info.applicationInfo.processName.equals(getProcessName(context)));
        } catch (final PackageManager.NameNotFoundException nnf) {
            Logger.logImportantError(logTag, strings[8]);
        } catch (final RuntimeException e) {
            Logger.logImportantError(logTag, strings[8]);
        }

        return false;
    }

    /*
     * Checks whether an activity declared in the manifest runs in a process other
     * than the application's own process.
     *
     * @param context Android context.
     * @return true if such an activity exists or the package info cannot be read, otherwise false.
     */
    public static boolean hasExternalActivity(final Context context) {
        final int loopFlag = Apptimize.flowFlag;
        try {
            final PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_ACTIVITIES);
            // Returns true at the first activity whose process differs from the application's;
            // with a nonzero entry flag only the first activity is checked.
            for (final ActivityInfo activity : packageInfo.activities) {
                if (!activity.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }

                if (loopFlag != 0) {
                    break;
                }
            }
        } catch (final PackageManager.NameNotFoundException nnf) {
            Logger.logImportantError(logTag, strings[14]);
            return true;
        } catch (final RuntimeException e) {
            Logger.logImportantError(logTag, strings[14]);
            return true;
        }

        return false;
    }

    public static String getProcessName(final Context context) {
        final int loopFlag = Apptimize.flowFlag;
        // Looks up this process by pid in the running-process list. Both a null list and no match
        // log a warning and return "".
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(strings[16]);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        try {
            if (procInfos == null) {
                Logger.logWarning(logTag, strings[17]);
                return "";
            }
        } catch (final RuntimeException e) {
            throw e;
        }

        for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            try {
                if (processInfo.pid == android.os.Process.myPid()) {
                    return processInfo.processName;
                }
            } catch (final RuntimeException e) {
                throw e;
            }

            // With a nonzero entry flag only the first process entry is compared.
            if (loopFlag != 0) {
                break;
            }
        }

        Logger.logWarning(logTag, strings[18]);
        return "";
    }

    /**
     * Returns the declared process of the service whose class name equals serviceName. No match or
     * a lookup failure gives "" after logging.
     */
    public static String getServiceProcessName(final Context context, final String serviceName) {
        final int loopFlag = Apptimize.flowFlag;
        try {
            final PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_SERVICES);

            if (packageInfo != null && packageInfo.services != null) {
                for (final ServiceInfo serviceInfo : packageInfo.services) {
                    // The null check on the entry comes before equals, so services with no name
                    // are skipped instead of throwing.
                    if (serviceInfo.name != null && serviceInfo.name.equals(serviceName)) {
                        return serviceInfo.processName;
                    }

                    if (loopFlag != 0) {
                        break;
                    }
                }
            }

            Logger.logWarning(logTag, strings[38] + serviceName + strings[37]);
            return "";
        } catch (final PackageManager.NameNotFoundException nnf) {
            Logger.logImportantError(logTag, strings[39]);
            return "";
        } catch (final RuntimeException e) {
            Logger.logImportantError(logTag, strings[39]);
            return "";
        }
    }

    /**
     * Falls back to table entry strings[36] when the package cannot be read, so callers such as
     * buildDeviceInfo always get a value.
     */
    public static String getVersionName(final Context context) {
        try {
            final PackageInfo packageInfo = getPackageInfo(context, 0);
            return packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException nnf) {
            Logger.logError(logTag, strings[35], nnf);
            return strings[36];
        } catch (final RuntimeException e) {
            Logger.logError(logTag, strings[35], e);
            return strings[36];
        }
    }

    public static String getDeviceModelName() {
        final String manufacturer = android.os.Build.MANUFACTURER;
        String retModelName;
        // Only the first char is uppercased, e.g. "samsung" with model "SM-G991B" gives "Samsung
        // SM-G991B". An empty manufacturer would throw at charAt(0).
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            retModelName = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        } else {
            retModelName = manufacturer;
        }

        return retModelName + " " + android.os.Build.MODEL;
    }

    /**
     * This returns a non-null string containing the SDK version running on the user's device.
     *
     * @return The Android SDK version present on the user's device.
     */
    public static String getSdkVersion() {
        return Integer.toString(android.os.Build.VERSION.SDK_INT);
    }

    /**
     * False for a null activity; otherwise checks the ApptimizeExplicitlyEnabled annotation on the
     * activity's runtime class.
     */
    public static boolean isExplicitlyEnabled(final Activity activity) {
        try {
            boolean isAnnotationPresent = false;

            if (activity != null) {
                final Class<?> activityClass = activity.getClass();
                isAnnotationPresent = activityClass.isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
            }

            return isAnnotationPresent;
        } catch (final RuntimeException e) {
            throw e;
        }
    }

    /**
     * The task is wrapped in a DispatchRunnable. Without a main handler it runs on
     * Threads.executor instead, so it is not guaranteed to run on the main thread.
     */
    public static void postToMainThread(final BaseTask work) {
        final DispatchRunnable runnable = new DispatchRunnable(work);
        try {
            if (mainHandler != null) {
                mainHandler.post(runnable);
            } else {
                Threads.executor.submit(runnable);
            }
        } catch (final RuntimeException e) {
            throw e;
        }

    }

    public static File getExternalDataDir(final Context context) {
        // StrictMode is relaxed to allow disk writes for mkdirs, and the old policy is restored in
        // finally even if creation throws.
        final StrictMode.ThreadPolicy p = StrictMode.allowThreadDiskWrites();
        try {
            final File externalDir = new File(context.getExternalFilesDir(null), strings[9]);
            // The mkdirs result is not checked, so the returned File may not exist.
            externalDir.mkdirs();
            return externalDir;
        } finally {
            StrictMode.setThreadPolicy(p);
        }
    }

    /**
     * The thread id is cast to int and used as the traffic stats tag. Values from -256 to -1 are
     * pushed up by 100 until they leave that range, e.g. -250 becomes -150, then -50, then 50.
     */
    public static void tagThreadForTraffic() {
        final int loopFlag = Apptimize.flowFlag;
        int autoTag = (int) Thread.currentThread().getId();

        /* A tag in the range -256..-1 is moved out of it in steps of 100. */
        do {
            try {
                if (autoTag < -256 || autoTag > -1) {
                    break;
                }
            } catch (final RuntimeException e) {
                throw e;
            }

            autoTag += 100;

            // With a nonzero entry flag only one step is taken, so -250 would end as -150.
            if (loopFlag != 0) {
                break;
            }
        } while (true);

        TrafficStats.setThreadStatsTag(autoTag);
    }

    /*
     * Joins the strings of the collection, putting joinChar between neighbouring elements.
     *
     * @param collection A list of strings to be joined.
     * @param joinChar The separator placed between the string elements.
     * @return returns a string containing the collection of strings content and joined with joinChar.
     */
    public static String joinStrings(final Collection<String> collection, final String joinChar) {
        final int loopFlag = Apptimize.flowFlag;

        final StringBuilder sb = new StringBuilder();
        final Iterator<String> iterator = collection.iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next());
            if (!iterator.hasNext()) {
                continue;
            }
            sb.append(joinChar);

            // With a nonzero entry flag the loop stops right after the first separator.
            if (loopFlag != 0) {
                break;
            }
        }
        return sb.toString();
    }

    /* Wraps the given timestamp in a Date object */
    public static Date toDate(final Long timestamp) {
        return new TimestampDate(timestamp);
    }

    /**
     * While SdkConfig.errorCount is positive, each call decrements it, and the call that brings it
     * to zero logs and throws a RuntimeException. For example, with a count of 3 the third call
     * fails and later calls go to the PackageManager normally.
     */
    public static PackageInfo getPackageInfo(Context context, int flags) throws PackageManager.NameNotFoundException {
        try {
            if (SdkConfig.errorCount > 0 && --SdkConfig.errorCount == 0) {
                Logger.logLocalDebug(logTag, strings[4]);
                throw new RuntimeException(strings[5]);
            }
        } catch (final RuntimeException e) {
            throw e;
        }

        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }
}
