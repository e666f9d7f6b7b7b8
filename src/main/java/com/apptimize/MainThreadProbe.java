/*
 * Checks whether the main thread runs a posted probe within a timeout, and captures the main
 * thread's stack when it does not.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/** Posts a probe to the main thread and waits for it. */
class MainThreadProbe {
    static ProbeResult awaitOnMain(ProbeTask probe, long timeoutMs) throws InterruptedException {
        long start = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).post(probe);
        boolean ran = probe.done.await(timeoutMs, TimeUnit.MILLISECONDS);
        // The wait outcome and elapsed milliseconds, e.g. "false 2003" after a missed 2000 ms
        // wait.
        String summary = ran + " " + (System.currentTimeMillis() - start);
        StringBuilder trace = new StringBuilder();
        if (!ran) {
            // Only on timeout, so the trace shows what held the main thread.
            for (StackTraceElement element : Looper.getMainLooper().getThread().getStackTrace()) {
                trace.append(element).append('\n');
            }
        }
        return new ProbeResult(summary, trace.toString());
    }
}
