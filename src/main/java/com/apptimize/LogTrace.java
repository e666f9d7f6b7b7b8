package com.apptimize;

/** Keeps the most recent log lines, for the reports that the library sends. */
class LogTrace {
    private static final RingBuffer<String> lines = new RingBuffer<String>(100);

    static void record(String level, String tag, String message, Throwable throwable) {
        String line = level + "/" + tag + ": " + message;
        if (throwable != null) {
            line = line + "\n" + Logger.getStackTraceString(throwable);
        }
        lines.add(line);
    }

}
