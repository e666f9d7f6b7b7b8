package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The visual changes that apply now (the active tests' items), with a version that grows at each change;
 * the changes are kept by the path of components that they name, and a view's state is the part under its path.
 */
class ViewState {
    private Integer version;
    private List<ListItem> pointers;
    private final Map<Component, ChunkedLoader> children;
    private final List<Change> changes;

    private ViewState(Integer version, List<ListItem> pointers, Map<Component, ChunkedLoader> children, List<Change> changes) {
        this.version = version;
        this.pointers = pointers;
        this.children = children;
        this.changes = changes;
    }

    static ViewState initial() {
        return new ViewState(0, new ArrayList<ListItem>(), new HashMap<Component, ChunkedLoader>(), new ArrayList<Change>());
    }

    Integer getVersion() {
        return version;
    }

    List<ListItem> getPointers() {
        return pointers;
    }

    /**
     * Copies the list, so later edits to the caller's list can't alter this state. Each call bumps
     * the version by one. Only JsonMessage changes are loaded, each under its own path and tagged
     * with the new version.
     */
    synchronized void setPointers(List<ListItem> pointers) {
        this.pointers = new ArrayList<>(pointers);
        version++;
        for (Change change : ListItem.getChanges(this.pointers)) {
            if (change instanceof JsonMessage) {
                loadFrom(((JsonMessage) change).path, Collections.singletonList(change), 0, version);
            }
        }
    }

    /**
     * Takes one step down the path: it finds or makes the child for ref[startCursor] and hands the
     * rest of the path to it. startCursor must be a valid index into ref.
     */
    void loadFrom(List<Component> ref, List<Change> events, int startCursor, int nextPosition) {
        Component component = ref.get(startCursor);
        ChunkedLoader child = children.get(component);
        if (child == null) {
            child = new ChunkedLoader(component);
            children.put(component, child);
        }
        child.loadFrom(ref, events, startCursor + 1, nextPosition);
    }

    boolean tryAdvance(int executionPosition) {
        boolean allowed = false;
        for (ChunkedLoader child : children.values()) {
            // The child is called before the OR, so every child advances even after one has
            // returned true.
            allowed = child.tryAdvance(executionPosition) || allowed;
        }
        return allowed;
    }

    // the state of the child with this component; the key takes its changes as the view's expected values
    synchronized ViewState resolve(Component component, ViewStateKey key) {
        ChunkedLoader child = children.get(component);
        // A missing child, or one that can't advance to the current version, gives an empty
        // initial state. The key is still applied to it, which clears the view's expected values.
        ViewState state = child == null || !child.tryAdvance(version) ? initial()
                : new ViewState(version, pointers, child.cursor.children, new ArrayList<>(child.items));
        key.apply(state.changes);
        return state;
    }

    // a state that changes nothing here or below
    boolean isValid() {
        return changes.isEmpty() && children.isEmpty();
    }

    List<Change> getChanges() {
        return changes;
    }

    List<Trigger> getTriggers() {
        return new ArrayList<Trigger>();
    }
}
