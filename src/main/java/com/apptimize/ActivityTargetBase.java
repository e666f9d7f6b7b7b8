package com.apptimize;

/** Builder of the named events recorded for the app (with their properties). */
abstract class ActivityTargetBase<T extends ActivityTargetBase<T>> extends ParamsEventBuilder<T> {
    /**
     * T is the subclass itself, bounded by this type.
     */
    ActivityTargetBase(EventType type) {
        super(type);
    }
}
