/*
 * Kinds of value shape: single, list, set, compound, config, or UNKNOWN.
 */
package com.apptimize;

enum ValueType {
    SINGLE, LIST, SET, COMPOUND, CONFIG, UNKNOWN
}
