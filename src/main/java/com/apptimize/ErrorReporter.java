package com.apptimize;

/** Reports the library's own errors (to the log). */
class ErrorReporter {
    private static final String TAG = ErrorReporter.class.getSimpleName();

    /**
     * The error type's name is the message logged with the exception.
     */
    void report(ErrorType type, Exception e) {
        Logger.logImportantError(TAG, type.name(), e);
    }
}
