/*
 * Names the kinds of events, from tracked events to gaps, overflows and responses.
 */
package com.apptimize;

enum EventType {
    EVENT,
    ATTRIBUTE_UPDATE,
    PAUSED,
    PARTICIPATION,
    ENROLLMENTS,
    OVERRIDES_ADDED,
    OVERRIDES_REMOVED,
    USER_START,
    USER_END,
    GAP,
    OVERFLOW,
    RESPONSE
}
