package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** One state (variable, message, change set...) of a test, kept as its JSON. */
class DebugFlags implements ConfigNode, TargetedObject {
    static boolean breakLoops;
    static boolean debugMode;
    // where the library's debug trace goes, when one is set
    static java.io.PrintStream console;

    static void print(String message) {
        // With no console set, trace messages are dropped.
        if (console != null) {
            console.println(message);
        }
    }

    private final JSONObject json;

    DebugFlags(JSONObject json) {
        this.json = json;
    }

    static DebugFlags fromJson(JSONObject json, AppConfig appConfig) {
        return new DebugFlags(json);
    }

    /**
     * Returns the held object itself, so changing it changes this state.
     */
    JSONObject toJson() {
        return json;
    }

    @Override
    public boolean accept(TypeVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        // A state is a leaf: a walk never goes below it.
        return Collections.emptyList();
    }
}
