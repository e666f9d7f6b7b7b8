/*
 * An unchecked exception that only wraps another throwable as its cause.
 */
package com.apptimize;

public class RequestException extends RuntimeException {
    public RequestException(Throwable cause) {
        super(cause);
    }
}
