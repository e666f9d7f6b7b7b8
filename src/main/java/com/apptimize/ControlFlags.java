/*
 * One process-wide mutable static flag, false until code sets it.
 */
package com.apptimize;

class ControlFlags {
    static boolean enabled;
}
