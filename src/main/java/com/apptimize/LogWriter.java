package com.apptimize;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/** Writes the library's trace lines to its log streams; they are flushed in the background. */
class LogWriter {
    static final String TAG = LogWriter.class.getSimpleName();

    /** Told when the dispatcher runs an action (debug builds set it). */
    interface Tracer {
        void begin(Object action);

        void end();
    }

    /** Told when a task runs on an activity (debug builds set it). */
    interface TaskObserver {
        void onTaskStart(Object task);

        void onTaskEnd();
    }

    static Tracer tracer;
    static TaskObserver taskObserver;
    private static volatile LogWriter instance;

    final Writer primaryStream;
    final Writer secondaryStream;
    boolean flushScheduled;

    LogWriter(Writer primaryStream, Writer secondaryStream) {
        this.primaryStream = primaryStream;
        this.secondaryStream = secondaryStream;
    }

    /** Sends the trace lines to the file from now on. */
    static void open(File file) {
        try {
            // Appends to an existing file; if it cannot be opened the previous writer stays in
            // place.
            instance = new LogWriter(new FileWriter(file, true), null);
        } catch (IOException e) {
            Logger.logImportantError(TAG, file.getPath(), e);
        }
    }

    static String tagFor(Object owner) {
        return owner.getClass().getSimpleName();
    }

    static void write(String message) {
        // Every message goes to the verbose log, even when no file is open.
        Logger.logVerbose(TAG, message);
        // Read once into a local, so an open on another thread cannot swap the writer midway.
        LogWriter writer = instance;
        if (writer != null) {
            writer.append(message);
        }
    }

    private void append(String message) {
        appendTo(primaryStream, message);
        appendTo(secondaryStream, message);
        // Only one flush is scheduled while flushScheduled stays set; lines written meanwhile wait
        // for that flush.
        synchronized (this) {
            if (flushScheduled) {
                return;
            }
            flushScheduled = true;
        }
        Threads.executor.submit(new LogFlushTask(this));
    }

    private static void appendTo(Writer stream, String message) {
        if (stream == null) {
            return;
        }
        // Locking each stream keeps lines from different threads from interleaving within it.
        synchronized (stream) {
            try {
                stream.write(message + "\n");
            } catch (IOException e) {
                // A failed write is logged and the line lost for that stream only.
                Logger.logImportantError(TAG, "", e);
            }
        }
    }
}
