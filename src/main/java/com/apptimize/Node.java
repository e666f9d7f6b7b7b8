package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** A place in a tracked view tree: its view state, its path of components and its JSON. */
interface Node {
    ViewState getState();

    List<Component> getPropertyList();

    JSONObject toJson() throws JSONException;

    void refreshIfNeeded(boolean flushChanges, Set<Node> validNodes);
}
