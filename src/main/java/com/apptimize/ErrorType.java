package com.apptimize;

/** Kinds of errors that are reported. */
enum ErrorType {
    /**
     * ErrorReporter logs this constant's name, so renaming it changes the log.
     */
    SERIALIZATION
}
