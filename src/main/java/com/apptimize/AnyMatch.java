/*
 * Two states only: MATCHED or NOT_MATCHED.
 */
package com.apptimize;

enum AnyMatch {
    MATCHED, NOT_MATCHED
}
