package com.apptimize;

/** Builder of the events that carry a list of items. */
abstract class FragmentTargetBase<T extends FragmentTargetBase<T>> extends ItemsBuilder<T> {
    FragmentTargetBase(EventType type) {
        super(type);
    }
}
