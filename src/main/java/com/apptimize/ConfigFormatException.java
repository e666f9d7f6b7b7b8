package com.apptimize;

/** A stored snapshot that can't be rebuilt. */
class ConfigFormatException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    ConfigFormatException(String message) {
        super(message);
    }
}
