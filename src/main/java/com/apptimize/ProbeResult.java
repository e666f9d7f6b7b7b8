package com.apptimize;

/** What a main-thread probe found: whether it ran in time, and the main thread's stack when not. */
class ProbeResult {
    final String summary;
    final String trace;

    ProbeResult(String summary, String trace) {
        this.summary = summary;
        this.trace = trace;
    }
}
