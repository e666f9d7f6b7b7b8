/*
 * One process-wide debug switch, off unless code sets it.
 */
package com.apptimize;

final class Debug {
    static boolean enabled = false;
}
