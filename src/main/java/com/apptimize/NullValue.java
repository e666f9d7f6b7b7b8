/*
 * A public class with no members beyond the default constructor.
 */
package com.apptimize;

public class NullValue {
}
