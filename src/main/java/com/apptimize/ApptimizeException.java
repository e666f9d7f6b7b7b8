/*
 * Checked exception that carries only a message string and adds no fields or behaviour of its own.
 */
package com.apptimize;

public class ApptimizeException extends Exception {
    public ApptimizeException(String message) {
        super(message);
    }
}
