/*
 * An empty public class with no state or behavior of its own.
 */
package com.apptimize;

public class ReplaceNode {
}
