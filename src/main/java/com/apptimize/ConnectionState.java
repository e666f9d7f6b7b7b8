/*
 * Four states a connection can be in: pending, active, closing or closed.
 */
package com.apptimize;

enum ConnectionState {
    PENDING,
    ACTIVE,
    CLOSING,
    CLOSED
}
