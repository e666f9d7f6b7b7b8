package com.apptimize;

import java.util.Date;

/** A date made from a timestamp. */
class TimestampDate extends Date {
    TimestampDate(Long timestamp) {
        // Unboxes the timestamp; a null one throws NullPointerException.
        super(timestamp);
    }
}
