/*
 * Holds one static boolean, false until some code sets it.
 */
package com.apptimize;

class FlowFlags {
    static boolean altPath;
}
