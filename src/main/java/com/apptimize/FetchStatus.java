package com.apptimize;

/** How the last metadata fetch ended, and where a refresh stands. */
enum FetchStatus {
    SUCCESS,
    ERROR,
    CANCELLED,
    FINISHED,
    REFRESH_REQUESTED,
    REFRESH_QUEUED,
    REFRESH_RUNNING,
    OUT_OF_DATE
}
