/*
 * Ties a tracked object to its view tree. The object and its root view are held weakly, so the
 * binding doesn't keep them alive, and ViewFactory builds the node tree lazily on first use.
 * applyState swaps in a new ViewState and pushes it to the tree, while refreshIfNeeded and toJson
 * delegate to the tree when there is one. Reads and writes of the state are synchronized on the
 * binding.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** A tracked Activity, fragment or view holder, with its root view and the view state applied to it. */
class ViewBinding implements Node {
    private final WeakReference<Object> target;
    private final WeakReference<View> root;
    /**
     * The position of a list or pager item, or null for activities and holders; ViewFactory
     * reports a null position as 0 to its listeners.
     */
    private final Integer position;
    final ViewFactory factory;
    private ViewState state;
    /**
     * Built by node() the first time it is asked for while the root view is still reachable.
     */
    private Refreshable node;

    private ViewBinding(Object target, View root, Integer position, ViewState state, ViewFactory factory) {
        this.target = new WeakReference<>(target);
        this.root = new WeakReference<>(root);
        this.position = position;
        this.state = state;
        this.factory = factory;
    }

    static ViewBinding forActivity(Activity activity, ViewState state, ViewFactory factory) {
        // The decor view is the window's top-level view, so the tree covers the whole activity.
        return new ViewBinding(activity, activity.getWindow().getDecorView(), null, state, factory);
    }

    static ViewBinding forHolder(ValueHolder holder, Activity activity, View view, ViewState state, ViewFactory factory) {
        // The tracked target is the holder's wrapped value, not the holder itself.
        return new ViewBinding(holder.getValue(), view, null, state, factory);
    }

    static ViewBinding forObject(Object object, View view, Integer position, ViewState state, ViewFactory factory) {
        return new ViewBinding(object, view, position, state, factory);
    }

    Object getTarget() {
        return target.get();
    }

    synchronized void applyState(ViewState state) {
        this.state = state;
        // node() may build the tree here; if the root is already gone, the new state is only
        // stored.
        if (node() != null) {
            node.refreshState();
        }
    }

    // the tree of the root's views, built when first needed
    private Refreshable node() {
        View view = root.get();
        // Once built, the tree is kept even after the root is collected; if the root is gone
        // before the first call, nothing is built and every call returns null.
        if (node == null && view != null) {
            node = factory.create(view, this, position);
        }
        return node;
    }

    @Override
    public List<Component> getPropertyList() {
        // A binding has no properties of its own; they belong to the nodes of its tree.
        return new ArrayList<Component>();
    }

    @Override
    public void refreshIfNeeded(boolean flushChanges, Set<Node> validNodes) {
        if (node() != null) {
            node.refreshIfNeeded(flushChanges, validNodes);
        }
    }

    @Override
    public synchronized ViewState getState() {
        return state;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        Object object = target.get();
        try {
            if (node() != null) {
                // With a tree, the tree's own JSON stands for the binding.
                return node.toJson();
            }
            // Without a tree, the object falls back to the target's class name, or null once the
            // target is collected, and the position.
            json.put("", object == null ? null : object.getClass().getName());
            json.put("", position);
        } catch (JSONException e) {
            // A JSON failure is logged, and the partly filled object is returned.
            Logger.logError(ViewTracker.TAG, "", e);
        }
        return json;
    }
}
