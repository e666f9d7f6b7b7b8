/*
 * Static logging front end: each public method fixes a level and two flags, forceLog for the
 * Important variants and ignoreTrace for the Local variants, then hands off to one of two
 * logInternal overloads. Those decide whether to drop the message, record it in LogTrace, pass it
 * to an optional LogMonitor and finally write it to android.util.Log at the mapped priority.
 * minLevel, monitor and monitorActive are shared static state, set through setMinLevel and
 * setMonitor and read on every call.
 */
package com.apptimize;

import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

public class Logger {
    /**
     * Starts at VERBOSE; setMinLevel can replace it at any time, and logInternal compares it by
     * ordinal against each message's level.
     */
    private static ApptimizeOptions.LogLevel minLevel = ApptimizeOptions.LogLevel.VERBOSE;
    public static int logCount = 0;
    static int flowFlag;

    public static void setMinLevel(ApptimizeOptions.LogLevel level) {
        minLevel = level;
    }

    private static AtomicReference<Apptimize.LogMonitor> monitor = new AtomicReference<>(null);
    /**
     * Decides whether a call to the monitor also suppresses the android log output for that
     * message.
     */
    private static boolean monitorActive = false;

    public static void setMonitor(Apptimize.LogMonitor m, boolean freezeCallbacks) {
        monitor.set(m);
        // True only when freezeCallbacks is true and a monitor is given, so passing null always
        // turns suppression off.
        monitorActive = freezeCallbacks && m != null;
    }

    /**
     * Returns a plain Throwable copy that keeps every message in the cause chain but at most one
     * stack frame per level, recursing once per cause; the original exception class is not carried
     * over.
     */
    private static Throwable sanitizeThrowable(Throwable t) {
        if (t == null) {
            return null;
        }

        // The cause is sanitized first, so for a chain A caused by B, the copy of B exists before
        // the copy of A is built around it.
        Throwable cloned = new Throwable(t.getMessage(), sanitizeThrowable(t.getCause()));
        // Keep at most the first stack trace entry
        if (t.getStackTrace().length == 0) {
            cloned.setStackTrace(new StackTraceElement[0]);
        } else {
            // Only the topmost frame of the original trace is kept.
            StackTraceElement[] fakeStackTrace = { t.getStackTrace()[0] };
            cloned.setStackTrace(fakeStackTrace);
        }

        return cloned;
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    public static void logDebug(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, msg);
    }

    public static void logDebug(String tag, String msg, Throwable tr) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, msg, tr);
    }

    public static void logError(String tag, String msg) {
            logInternal(ApptimizeOptions.LogLevel.ERROR, false, false, tag, msg);
    }

    public static void logError(String tag, String msg, Throwable tr) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, false, false, tag, msg, tr);
    }

    public static void logInfo(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.INFO, false, false, tag, msg);
    }

    public static void logInfo(String tag, String msg, Throwable tr) {
        logInternal(ApptimizeOptions.LogLevel.INFO, false, false, tag, msg, tr);
    }

    public static void logVerbose(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, false, false, tag, msg);
    }

    public static void logWarning(String tag, String msg, Throwable tr) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, false, false, tag, msg, tr);
    }

    /**
     * Important variants pass forceLog as true, so when ApptimizeConstants.enabled is false they
     * still reach LogTrace and the output, under a replacement tag.
     */
    public static void logImportantDebug(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, msg);
    }

    public static void logImportantError(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, true, false, tag, msg);
    }

    public static void logImportantError(String tag, String msg, Throwable tr) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, true, false, tag, msg, tr);
    }

    public static void logImportantInfo(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.INFO, true, false, tag, msg);
    }

    public static void logImportantInfo(String tag, String msg, Throwable tr) {
        logInternal(ApptimizeOptions.LogLevel.INFO, true, false, tag, msg, tr);
    }

    public static void logImportantVerbose(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, msg);
    }

    public static void logImportantWarning(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, true, false, tag, msg);
    }

    public static void logImportantWarning(String tag, String msg, Throwable tr) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, true, false, tag, msg, tr);
    }

    /**
     * Local variants pass ignoreTrace as true, so they never enter LogTrace but otherwise follow
     * the same path.
     */
    public static void logLocalDebug(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, msg);
    }

    public static void logLocalDebug(String tag, String msg, Throwable tr) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, msg, tr);
    }

    public static void logLocalError(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, false, true, tag, msg);
    }

    public static void logLocalError(String tag, String msg, Throwable tr) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, false, true, tag, msg, tr);
    }

    public static void logLocalInfo(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.INFO, false, true, tag, msg);
    }

    public static void logLocalInfo(String tag, String msg, Throwable tr) {
        logInternal(ApptimizeOptions.LogLevel.INFO, false, true, tag, msg, tr);
    }

    public static void logLocalWarning(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, false, true, tag, msg);
    }

    public static void logLocalWarning(String tag, String msg, Throwable tr) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, false, true, tag, msg, tr);
    }

    public static void logImportantLocalDebug(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, msg);
    }

    public static void logImportantLocalError(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, true, true, tag, msg);
    }

    public static void logImportantLocalError(String tag, String msg, Throwable tr) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, true, true, tag, msg, tr);
    }

    public static void logImportantLocalInfo(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.INFO, true, true, tag, msg);
    }

    public static void logImportantLocalVerbose(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, msg);
    }

    public static void logImportantLocalWarning(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, true, true, tag, msg);
    }

    public static void logImportantLocalWarning(String tag, String msg, Throwable tr) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, true, true, tag, msg, tr);
    }

    /**
     * @return true if monitor callback is set, and should stop propagating events.
     */
    private static boolean notifyMonitor(ApptimizeOptions.LogLevel level, String tag, String message, Throwable tr) {
        // Reads the reference once, so the null check and the call use the same monitor even if
        // setMonitor runs in between.
        Apptimize.LogMonitor m = monitor.get();

        if (m == null) {
            return false;
        }

        // The monitor gets every message that reaches this point, whether or not it then
        // suppresses the android output.
        m.log(level, tag, message, tr);

        return monitorActive;
    }

    private static void logInternal(ApptimizeOptions.LogLevel level, boolean forceLog, boolean ignoreTrace, String tag, String msg) {
        if (!ApptimizeConstants.enabled) {
            // When disabled, only forced messages continue, and the caller's tag is replaced by a
            // fixed decoded tag.
            if (!forceLog) {
                return;
            } else {
                tag = strings[4];
            }
        }

        // Recording happens before the level and monitor checks, so LogTrace also holds messages
        // those checks later drop.
        if (!ignoreTrace) {
            LogTrace.record(level.getTag(), tag, msg, null);
        }

        // The minimum-level filter applies only while ApptimizeConstants.enabled is false; when
        // enabled, every level continues to the monitor and the output.
        if (!ApptimizeConstants.enabled && minLevel.ordinal() > level.ordinal()) {
            return;
        }

        if (notifyMonitor(level, tag, msg, null)) {
            return;
        }

        // Cases 1 through 5 pick Log.v, d, i, w and e, each prepending its own decoded prefix to
        // msg; any other mapped value writes nothing.
        switch (LogLevelMap.levelIndex[level.ordinal()]) {
            case 1:
                android.util.Log.v(tag, strings[0] + msg);
                break;
            case 2:
                android.util.Log.d(tag, strings[1] + msg);
                break;
            case 3:
                android.util.Log.i(tag, strings[2] + msg);
                break;
            case 4:
                android.util.Log.w(tag, strings[5] + msg);
                break;
            case 5:
                android.util.Log.e(tag, strings[3] + msg);
                break;
            default:
                break;
        }
    }

    private static void logInternal(ApptimizeOptions.LogLevel level, boolean forceLog, boolean ignoreTrace, String tag, String msg, Throwable tr) {
        if (!ApptimizeConstants.enabled) {
            if (!forceLog) {
                return;
            } else {
                tag = strings[10];
            }
        }

        // While disabled, pass on only a reduced copy of the throwable
        if (ApptimizeCore.hasActiveCalls() && !ApptimizeConstants.enabled) {
            tr = sanitizeThrowable(tr);
        }

        if (!ignoreTrace) {
            LogTrace.record(level.getTag(), tag, msg, tr);
        }

        if (!ApptimizeConstants.enabled && minLevel.ordinal() > level.ordinal()) {
            return;
        }

        if (notifyMonitor(level, tag, msg, tr)) {
            return;
        }

        // Same priority mapping as the two-argument overload, but the prefixes come from other
        // table entries and tr is passed so android appends its stack trace.
        switch (LogLevelMap.levelIndex[level.ordinal()]) {
            case 1:
                android.util.Log.v(tag, strings[7] + msg, tr);
                break;
            case 2:
                android.util.Log.d(tag, strings[6] + msg, tr);
                break;
            case 3:
                android.util.Log.i(tag, strings[8] + msg, tr);
                break;
            case 4:
                android.util.Log.w(tag, strings[9] + msg, tr);
                break;
            case 5:
                android.util.Log.e(tag, strings[11] + msg, tr);
                break;
            default:
                break;
        }
    }

    /**
     * Twelve entries: five per-level prefixes for each overload plus the two replacement tags read
     * at indexes 4 and 10.
     */
    private static final String[] strings = decode(new String[] {
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    });

    // Strings are stored XOR-masked with a repeating five-character key
    private static String[] decode(String[] masked) {
        char[] key = { 97, 25, 98, 94, 9 };
        String[] decoded = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            char[] chars = masked[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // The key repeats every five characters, so character index 5 uses key[0] again.
                chars[j] ^= key[j % key.length];
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }
}
