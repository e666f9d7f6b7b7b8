package com.apptimize;

import java.util.List;

/** A named block of experiment items with its data. */
class ExperimentData {
    final String name;
    final List<ListItem> items;
    final Object data;

    /**
     * Fields are set once; the list is kept as given, not copied.
     */
    ExperimentData(String name, List<ListItem> items, Object data) {
        this.name = name;
        this.items = items;
        this.data = data;
    }
}
