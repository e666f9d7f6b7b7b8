/*
 * Wraps one Android View, held weakly, as a node in a tree of Refreshable objects that a
 * ViewFactory builds. Its state is resolved from the bound Node's state together with this view's
 * component and expected property values. Applying a changed state refreshes the children, sends
 * each change target to the sink, stores the triggers and starts layout watching. The node also
 * serializes the view and its subtree to JSON and writes expected values back onto the view when
 * they differ. When a tracked setter is called, it schedules removal of that binding and
 * recomputes its state.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNode implements Refreshable {
    static final String TAG = ViewNode.class.getSimpleName();

    /**
     * Filled once by the static block below. Each index holds a fixed message or JSON key that the
     * methods use.
     */
    private static final String[] EncodedStrings;

    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        EncodedStrings = new String[encoded.length];
        // Each literal is decoded on its own, so the mask cycle restarts at index 0 for every
        // string.
        for (int i = 0; i < encoded.length; i++) {
            EncodedStrings[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR masking applied to the string literals.
    private static String decode(String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 71;
                    break;
                case 1:
                    mask = 115;
                    break;
                case 2:
                    mask = 106;
                    break;
                case 3:
                    mask = 110;
                    break;
                default:
                    mask = 57;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Because the reference is weak, a detached view can be collected. Methods read it once and
     * treat null as a view that is gone, returning an empty or initial result.
     */
    private final WeakReference<View> viewRef;

    private Node node;
    /**
     * Set by freeze. Once it is true, bind keeps the current node and position, and
     * refreshIfNeeded does nothing unless it is asked to flush.
     */
    private boolean locked = false;

    private Integer position;
    private final AttributeExtractor attributeExtractor;
    private final ActivityDispatcher dispatcher;
    private final ViewFactory factory;
    private final Sink sink;

    private Integer lastVersion = null;
    ViewState state;
    private List<Trigger> triggers = new ArrayList<>();
    private List<Refreshable> children;

    /**
     * Values expected by this node.
     */
    Map<PropertyBinding<?, ?, ?>, Object> expectedValues;

    /**
     * While this is true, trackBinding ignores setter notifications. flushChanges sets it and
     * restores the earlier value in a finally block, so an exception cannot leave it stuck.
     */
    boolean updating = false;
    /**
     * Holds the bindings whose setter call is being handled right now, so a refresh that calls the
     * same setter again returns at once instead of recursing.
     */
    private Set<PropertyBinding<?, ?, ?>> inProgress = new HashSet<>();

    /**
     * The extractor, dispatcher and sink are taken from the factory once. The state stays initial
     * until the first refresh or bind.
     */
    public ViewNode(View view, Node node, Integer position, ViewFactory factory) {
        boolean guard = ViewFactory.guard;
        this.viewRef = new WeakReference<>(view);
        this.node = node;
        this.position = position;
        this.expectedValues = new HashMap<>();
        this.factory = factory;
        this.attributeExtractor = factory.getAttributeExtractor();
        this.dispatcher = factory.getDispatcher();
        this.sink = factory.getSink();
        this.children = new ArrayList<>();
        this.state = ViewState.initial();
        if (guard) {
            ScheduledTask.toggleFlag = !ScheduledTask.toggleFlag;
        }
    }

    @Override
    public void reload() {
        // The state is refreshed before the children are rebuilt, so the refresh reaches the old
        // child list. The new children are created here but are not refreshed.
        this.refreshState();
        this.children = collectChildren();
    }

    @Override
    public void bind(Node node, Integer position) {
        // A frozen node ignores the new node and position but still recomputes its state.
        if (!this.locked) {
            this.node = node;
            this.position = position;
        }

        this.refreshState();
    }

    @Override
    public void freeze() {
        this.locked = true;
    }

    private ViewState computeState() {
        final View view = this.viewRef.get();

        // A collected view resolves to the initial state, which applyState then handles like any
        // other state.
        if (view == null) {
            return ViewState.initial();
        }

        return this.node.getState().resolve(createComponent(view), new ViewStateKey(
                this.attributeExtractor,
                view,
                this.expectedValues
        ));
    }

    @Override
    public void refreshState() {
        applyState(computeState());
    }

    private void applyState(ViewState state) {
        boolean guard = ViewFactory.guard;
        // Nothing happens when both the current and the new state are valid. If either one is
        // invalid, the full update below runs.
        if (this.state.isValid() && state.isValid()) {
            return;
        }
        // The count logged is for the outgoing state's changes, read before that state is
        // replaced.
        EventLog.logSimple(EncodedStrings[15] + this.position + EncodedStrings[13] + this.state.getChanges().size(), this.viewRef.get());

        // The state is stored before the children refresh. Children built by collectChildren
        // receive this node as their Node, so when they resolve during their own refresh they see
        // the new state.
        this.state = state;
        for (Refreshable refreshable : this.children) {
            refreshable.refreshState();
            if (guard) {
                break;
            }
        }

        for (Change change : this.state.getChanges()) {
            EventLog.logSimple(EncodedStrings[14], change);
            this.sink.accept(change.getTarget());
            if (guard) {
                break;
            }
        }

        // The trigger list is replaced as a whole. runStartTriggers and runStopTriggers use it
        // until the next state is applied.
        this.triggers = this.state.getTriggers();
        this.watchLayout();
        this.lastVersion = state.getVersion();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildJson();
    }

    protected List<Refreshable> collectChildren() {
        boolean guard = ViewFactory.guard;
        final List<Refreshable> children = new ArrayList<>();
        final View view = this.viewRef.get();

        if (view == null) {
            return children;
        }

        // Only child views that the factory accepts get a node. The index passed is the child's
        // slot in the ViewGroup, so skipped views leave gaps: if of children 0, 1 and 2 only 0 and
        // 2 are accepted, their positions are 0 and 2.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int n = viewGroup.getChildCount();

            for (int i = 0; i < n; i++) {
                if (this.factory.accepts(viewGroup.getChildAt(i)) || guard) {
                    children.add(this.factory.create(
                            viewGroup.getChildAt(i),
                            this,
                            i
                    ));
                }
                if (guard) {
                    break;
                }
            }
        }

        return children;
    }

    @Override
    public void updateChildren() {
        boolean guard = ViewFactory.guard;
        // The old children are kept so that each can be checked against the nodes reachable from
        // the new tree.
        final List<Refreshable> existingChildren = this.children;
        this.children = collectChildren();

        // Refresh removed nodes.
        final Set<Node> nodes = new HashSet<>();
        // Any old child missing from this set re-applies all its expected values in
        // refreshIfNeeded.
        collectNodes(nodes);
        for (Refreshable child : existingChildren) {
            child.refreshIfNeeded(false, nodes);
            if (guard) {
                break;
            }
        }
    }

    @Override
    public void collectNodes(Set<Node> nodes) {
        boolean guard = ViewFactory.guard;
        // Walks depth-first, adding each child before its own subtree. This node itself is not
        // added.
        for (Refreshable child : this.children) {
            nodes.add(child);
            child.collectNodes(nodes);
            if (guard) {
                break;
            }
        }
    }

    private JSONObject buildJson() throws JSONException {
        boolean guard = ViewFactory.guard;
        this.dispatcher.assertRunning();

        final View view = this.viewRef.get();
        if (view == null) {
            // A collected view yields an empty object, with no subviews and no attributes.
            return new JSONObject();
        }

        final JSONObject result = buildViewJson(view);

        final JSONArray subviews = new JSONArray();
        final JSONArray attributes = this.attributeExtractor.extract(view);
        // applyValues changes the extracted attribute objects in place, so the array stored below
        // already carries the computed values.
        applyValues(view, attributes);

        if (attributes.length() == 0) {
            Logger.logImportantVerbose(TAG, EncodedStrings[25] + view.getClass().getName());
        }

        // Each child serializes its own subtree through toJson, which gives a recursive structure.
        for (Node child : this.children) {
            subviews.put(child.toJson());
            if (guard) {
                break;
            }
        }

        result.put(EncodedStrings[24], subviews);
        result.put(EncodedStrings[23], attributes);

        return result;
    }

    private void applyValues(View view, JSONArray attributes) throws JSONException {
        final boolean guard = ViewFactory.guard;
        for (int i = 0; i < attributes.length(); i++) {
            final JSONObject attribute = attributes.getJSONObject(i);
            final PropertyBinding<?, ?, ?> property = this.attributeExtractor.getProperty(view, attribute.getString(EncodedStrings[20]));
            Object value;
            // An expected value held by this node takes precedence over the value the extractor
            // read. Otherwise the read value is copied into the output key.
            if (this.expectedValues.containsKey(property)) {
                value = this.expectedValues.get(property);

                if (guard) {
                    value = attribute.get(EncodedStrings[21]);
                }
            } else {
                value = attribute.get(EncodedStrings[21]);
            }

            attribute.put(EncodedStrings[22], value);
            if (guard) {
                break;
            }
        }
    }

    @Override
    public ViewState getState() {
        return this.state;
    }

    @Override
    public List<Component> getPropertyList() {
        final View view = this.viewRef.get();
        // A collected view yields an empty list instead of its ancestors' path.
        if (view == null) {
            return new ArrayList<>();
        }

        // The parent's list is extended in place, so each ancestor's component comes first and
        // this view's component comes last.
        final List<Component> properties = this.node.getPropertyList();
        properties.add(createComponent(view));
        return properties;
    }

    protected Component createComponent(View view) {
        // The component uses the view's class and its index in the parent, so siblings of the same
        // class are told apart by position.
        return ComponentFactory.createIndexed(EncodedStrings[26], view.getClass(), null, this.position);
    }

    private JSONObject buildViewJson(View view) throws JSONException {
        final Point position = ViewGeometry.getPosition(view);
        final JSONObject result = new JSONObject();

        // The view's toString is added only when logging is enabled, quoted as a JSON string.
        if (SdkConfig.loggingEnabled) {
            result.put(EncodedStrings[2], JSONObject.quote(view.toString()));
        }

        // Left and top are shifted by the offset that ViewGeometry reports. For example, getLeft
        // of 10 with an offset x of 100 is written as 110.
        result.put(EncodedStrings[6], view.getLeft() + position.x);
        result.put(EncodedStrings[5], view.getClass().getName());
        result.put(EncodedStrings[11], Component.toJsonArray(getPropertyList()));

        result.put(EncodedStrings[10], getClickableEvents(view));
        result.put(EncodedStrings[7], buildNamesJson(view));
        result.put(EncodedStrings[1], view.getWidth());
        result.put(EncodedStrings[8], view.getTop() + position.y);
        result.put(EncodedStrings[4], view.getHeight());

        result.put(EncodedStrings[3], ViewGeometry.getAttributes(view));
        // Only ViewGroups get group details; leaf views leave the key out.
        if (view instanceof ViewGroup) {
            result.put(EncodedStrings[9], ViewGroupInfo.describe((ViewGroup) view));
        }

        return result;
    }

    private JSONObject buildNamesJson(View view) {
        return new ViewNamesJson(this, view);
    }

    protected JSONArray getClickableEvents(View view) {
        final JSONArray result = new JSONArray();
        // A non-clickable view gets an empty array, not a missing key.
        if (view.isClickable()) {
            result.put(EncodedStrings[12]);
        }

        return result;
    }

    @Override
    public void refreshIfNeeded(boolean flushChanges, Set<Node> validNodes) {
        boolean guard = ViewFactory.guard;
        // A locked node is skipped along with its whole subtree unless flushChanges is true.
        // Children are always called with false, so a frozen child is never forced.
        if (!this.locked || flushChanges) {
            // A node missing from the valid set re-applies all its expected values before its
            // children are visited.
            if (!validNodes.contains(this)) {
                flushAll();
            }

            for (Node child : this.children) {
                child.refreshIfNeeded(false, validNodes);
                if (guard) {
                    break;
                }
            }
        }
    }

    private void flushAll() {
        // An empty exclusion set means every expected value is compared against the view and
        // written back if it differs.
        flushChanges(Collections.<PropertyBinding>emptySet());
    }

    void flushChanges(Collection<PropertyBinding> variableChanges) {
        boolean guard = ViewFactory.guard;
        this.dispatcher.assertMainThread();

        final View view = this.viewRef.get();
        if (view == null) {
            return;
        }

        final boolean wasUpdating = this.updating;

        this.updating = true;

        try {
            for (Map.Entry<PropertyBinding<?, ?, ?>, Object> entry : this.expectedValues.entrySet()) {
                PropertyBinding property = entry.getKey();
                // Bindings listed in variableChanges are left alone. Each other expected value is
                // read from the view and compared as JSON.
                if (!variableChanges.contains(property) || guard) {
                    // If the read fails, update stays true, so a property that cannot be read is
                    // still rewritten with the expected value.
                    boolean update = true;
                    try {
                        update = !JsonConverter.jsonEquals(property.readFromView(view), entry.getValue());
                    } catch (RequestException e) {
                        Logger.logWarning(TAG, EncodedStrings[18] + property.getName(), e);
                    } catch (JSONException e) {
                        Logger.logWarning(TAG, EncodedStrings[17] + property.getName(), e);
                    }

                    if (update) {
                        // The write is posted to the view instead of running inline, and the
                        // update captures this node, the binding, the view and the value.
                        this.dispatcher.postToView(view, new ValueUpdate(this, property, view, entry.getValue()));
                    }
                    if (guard) {
                        break;
                    }
                }
            }
        } finally {
            this.updating = wasUpdating;
        }
    }

    private void scheduleRemoval(PropertyBinding property) {
        // The call throws when made off the main thread. A binding with no expected value, or a
        // view that has been collected, needs no removal.
        if (!AppInfo.isMainThread()) {
            throw new IllegalStateException(EncodedStrings[0]);
        }
        if (!this.expectedValues.containsKey(property)) {
            return;
        }

        final View view = this.viewRef.get();
        if (view == null) {
            return;
        }

        // The removal runs through the dispatcher with thread tracking, not directly.
        this.dispatcher.runWithThreadTracking(new RemovalTask(this, property, view));
    }

    private void watchLayout() {
        final View view = this.viewRef.get();
        if (view == null) {
            return;
        }
        // Layout watching is started on the view through the dispatcher each time a changed state
        // is applied.
        this.dispatcher.runOnView(view, new LayoutWatcher(this, view));
    }

    @Override
    public void trackBinding(PropertyBinding property, Method setter) {
        // Setter calls are ignored while this node is writing values, and so are re-entrant calls
        // for a binding that is already being handled.
        if (this.updating || this.inProgress.contains(property)) {
            return;
        }

        try {
            this.inProgress.add(property);

            if (SdkConfig.ready) {
                EventLog.logSimple(property.getName(), setter);
            }

            // Removal is scheduled before the state is recomputed. The finally block clears the
            // binding even if the refresh throws.
            scheduleRemoval(property);
            this.refreshState();
        } finally {
            this.inProgress.remove(property);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void runStartTriggers() {
        boolean guard = ViewFactory.guard;
        for (Trigger trigger : this.triggers) {
            // Only triggers whose type matches the start key send their change to the sink;
            // runStopTriggers does the same with the stop key.
            if (trigger.getType().equals(EncodedStrings[19])) {
                this.sink.accept(trigger.getChange());
            }
            if (guard) {
                break;
            }
        }
    }

    @Override
    public void runStopTriggers() {
        boolean guard = ViewFactory.guard;
        for (Trigger trigger : this.triggers) {
            if (trigger.getType().equals(EncodedStrings[16])) {
                this.sink.accept(trigger.getChange());
            }
            if (guard) {
                break;
            }
        }
    }
}
