package com.apptimize;

/** Where each log line is traced: nothing in the library reads a trace back, so none is kept. */
class LogTrace {
    static void record(String level, String tag, String message, Throwable throwable) {
    }
}
