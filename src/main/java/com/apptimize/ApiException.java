/*
 * An unchecked exception that carries a message and no cause.
 */
package com.apptimize;

class ApiException extends RuntimeException {
    ApiException(String message) {
        super(message);
    }
}
