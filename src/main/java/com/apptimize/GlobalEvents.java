/*
 * Names global events, such as a failed persist or an untrusted certificate.
 */
package com.apptimize;

public enum GlobalEvents {
    CACHED_WITH_ID,
    USER_MIGRATION_FAILED,
    PERSIST_FAILED,
    NAME_CONFLICT,
    START_TIME_MISMATCH,
    UNTRUSTED_CERTIFICATE
}
