/*
 * An empty type with no state or behaviour of its own.
 */
package com.apptimize;

class NoResponse {
}
