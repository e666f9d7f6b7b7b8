/*
 * A two-state outcome, MATCHED or NOT_MATCHED, with no third case.
 */
package com.apptimize;

enum AllMatch {
    MATCHED, NOT_MATCHED
}
