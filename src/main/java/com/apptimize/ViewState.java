package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** The visual changes that apply now (the active tests' items), with a version that grows at each change. */
class ViewState {
    private final Integer version;
    private List<ListItem> pointers;

    private ViewState(Integer version, List<ListItem> pointers) {
        this.version = version;
        this.pointers = pointers;
    }

    static ViewState initial() {
        return new ViewState(0, new ArrayList<ListItem>());
    }

    Integer getVersion() {
        return version;
    }

    List<ListItem> getPointers() {
        return pointers;
    }

    synchronized void setPointers(List<ListItem> pointers) {
        this.pointers = new ArrayList<>(pointers);
    }
}
