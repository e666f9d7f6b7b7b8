package com.apptimize;

/** Builder of the named events recorded for the app (with their properties). */
abstract class ActivityTargetBase<T extends ActivityTargetBase<T>> extends ParamsBuilder2<T> {
    ActivityTargetBase(EventType type) {
        super(type);
    }
}
