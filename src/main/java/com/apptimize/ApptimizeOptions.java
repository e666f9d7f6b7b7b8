package com.apptimize;

/**
 * The options that an app hands to {@link Apptimize#setup}.
 */
public class ApptimizeOptions {

    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }
}
