/*
 * Tells whether posting an event asks for an immediate flush or none.
 */
package com.apptimize;

enum FlushReason {
    NONE,
    IMMEDIATE
}
