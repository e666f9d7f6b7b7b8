/*
 * Background thread that sleeps delayMs and then runs a ProbeTask on the main thread through
 * MainThreadProbe, with the watchdog's probe timeout, and logs the summary and trace it returns.
 * It repeats this for at most three probes. It needs the main Looper: without one the handler is
 * null and run returns at once without logging anything. cancel only sets a flag, which is checked
 * before and after each sleep, so a sleep already in progress still finishes before the thread
 * exits.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

class PollingThread extends Thread {
    private final Handler mainHandler;
    private final AtomicBoolean cancelled;
    private final int delayMs;
    final MainThreadWatchdog outer;
    private static final String[] messages;

    private PollingThread(MainThreadWatchdog owner, int delayMs) {
        this.mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
        this.cancelled = new AtomicBoolean(false);
        this.outer = owner;
        this.delayMs = delayMs;
    }

    public void cancel() {
        this.cancelled.set(true);
    }

    @Override
    public void run() {
        int guard = Apptimize.flowGuard;
        int attempts = 0;
        if (this.mainHandler == null) {
            return;
        }

        Logger.logInfo(MainThreadWatchdog.TAG, messages[0]);

        try {
            // attempts grows only when a probe actually runs. A cancel seen after a sleep ends the
            // loop without being counted.
            while (!this.cancelled.get() && attempts < 3) {
                Thread.sleep(this.delayMs);
                if (this.cancelled.get()) {
                    continue;
                }

                attempts++;
                Logger.logDebug(MainThreadWatchdog.TAG, this.delayMs + messages[2]);
                ProbeResult result = MainThreadProbe.awaitOnMain(new ProbeTask(this), MainThreadWatchdog.probeTimeout);

                for (String line : (result.summary + "" + result.trace).split("")) {
                    Logger.logDebug(MainThreadWatchdog.TAG, line);
                    // If Apptimize.flowGuard was nonzero when run began, only the first piece is
                    // logged and the loop ends after one probe.
                    if (guard != 0) {
                        break;
                    }
                }

                if (guard != 0) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            Logger.logInfo(MainThreadWatchdog.TAG, messages[3]);
        }

        Logger.logInfo(MainThreadWatchdog.TAG, messages[1]);
    }

    /**
     * The marker argument is ignored; this constructor only delegates to the private one.
     */
    PollingThread(MainThreadWatchdog owner, int delayMs, ReservedMarker marker) {
        this(owner, delayMs);
    }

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
                        key = 70;
                        break;
                    case 1:
                        key = 124;
                        break;
                    case 2:
                        key = 119;
                        break;
                    case 3:
                        key = 99;
                        break;
                    default:
                        key = 45;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }

            decoded[slot] = new String(chars).intern();
        }

        messages = decoded;
    }
}
