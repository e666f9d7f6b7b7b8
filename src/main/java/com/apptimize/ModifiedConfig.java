/*
 * Declares no fields or methods; only the type itself exists.
 */
package com.apptimize;

class ModifiedConfig {
}
