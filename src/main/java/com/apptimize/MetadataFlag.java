package com.apptimize;

/** The state flags of the library's metadata. */
enum MetadataFlag {
    READY,
    BUSY,
    STALE
}
