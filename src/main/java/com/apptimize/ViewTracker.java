/*
 * Keeps a view model of the running app in three binding caches, keyed by Activity, by ValueHolder
 * and by other objects. Each entry holds a ViewBinding and a Component list, both created on first
 * request. The constructor builds the view factory and attribute registry, registers the resource
 * and widget bindings, and hooks the tracker into activity lifecycle, connection, drawable-loading
 * and experiment-data events. Those events either update experiment overrides from cached
 * Component lists or hand work to the dispatcher as tasks. Most accessors first call
 * dispatcher.assertRunning, and the activity ones also call verifyActivity, so they must be called
 * where the dispatcher accepts them.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker {
    static final String TAG = ViewTracker.class.getSimpleName();
    private final BindingCache<Activity> activityCache;
    final BindingCache<Object> objectCache;
    BindingCache<ValueHolder> viewCache;
    final ActivityDispatcher dispatcher;
    /**
     * Weak keys let an entry drop once its object is collected. Each value is the shouldTrack
     * result at the time putVisibility ran.
     */
    final Map<Object, Boolean> visibilityMap;
    ViewObserver viewObserver;
    final ExperimentManager experimentManager;
    final LoadListener loadListener;
    private AttributeExtractor registry;
    private final Sink sink;
    final ViewFactory viewFactory;
    final boolean checkVisibility;
    DrawableLoader drawableLoader;
    ViewState viewState;
    private CompositeListener compositeListener;
    /**
     * Volatile, so a task stored by one thread is seen by other threads without locking.
     */
    volatile BaseTask pendingRefresh;
    final RefreshScheduler refresher = new RefreshScheduler(this);
    // the tree observers that already have the layout and scroll handlers: each takes them once
    private final java.util.Set<ViewTreeObserver> observed = java.util.Collections.newSetFromMap(new WeakHashMap<ViewTreeObserver, Boolean>());
    /**
     * When this is nonzero as a method starts, describeActivity and getViewObjects stop after
     * their first view-holder entry, and the constructor flips ScheduledTask.toggleFlag.
     */
    public static int loopGuard;
    private static final String[] messages;

    // Decodes the XOR-masked message table.
    static {
        String[] decoded = new String[6];
        String[] encoded = {"", "", "", "", "", ""};

        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int position = 0;

            while (position < chars.length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 67;
                        break;
                    case 1:
                        key = 9;
                        break;
                    case 2:
                        key = 68;
                        break;
                    case 3:
                        key = 18;
                        break;
                    default:
                        key = 14;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }

            decoded[slot] = new String(chars).intern();
        }

        messages = decoded;
    }

    /**
     * Registers each binding group on the registry in a fixed order. ResourceBindings and
     * ResourceDrawableBindings receive the drawable loader's Resources, and
     * ResourceDrawableBindings and LoaderBindings also receive the loader itself.
     */
    private static void installHooks(AttributeExtractor registry, DrawableLoader drawableLoader) {
        Resources resources = drawableLoader.getResources();
        ResourceBindings.register(registry, resources);
        ResourceDrawableBindings.register(registry, resources, drawableLoader);
        BasicViewBindings.register(registry);
        ScrollViewRegistrar.register(registry);
        TextBindings.register(registry);
        AbsListViewBindings.register(registry);
        ImageBindings.register(registry);
        ButtonBindings.register(registry);
        ProgressBarBindings.register(registry);
        ToggleBindings.register(registry);
        ContainerBindings.register(registry);
        LoaderBindings.register(registry, drawableLoader);
    }

    /**
     * lifecycle and connectionManager may be null, which skips their listeners. drawableLoader,
     * experimentManager and appConfig are dereferenced, so they must be non-null.
     */
    public ViewTracker(ClassLoader loader,
                       ActivityLifecycleSource lifecycle,
                       ConnectionManager connectionManager,
                       AppConfig appConfig,
                       ExperimentManager experimentManager,
                       ActivityDispatcher dispatcher,
                       DrawableLoader drawableLoader,
                       boolean checkVisibility) {
        int guard = loopGuard;
        this.activityCache = new BindingCache<>(true);
        this.objectCache = new BindingCache<>(true);
        this.viewCache = new BindingCache<>(false);
        this.visibilityMap = new WeakHashMap<>();
        this.viewState = ViewState.initial();
        this.compositeListener = null;
        this.dispatcher = dispatcher;
        this.drawableLoader = drawableLoader;
        this.experimentManager = experimentManager;
        this.viewObserver = new ViewObserver(dispatcher, appConfig);
        this.viewObserver.setCallback(new ObserverCallback(this));
        this.registry = new AttributeExtractor();
        this.sink = new Sink(this);
        // ViewFactory takes the registry and sink built just above. setViewFactory and
        // installHooks come after it, so the registry already has its factory when the bindings
        // register.
        this.viewFactory = new ViewFactory(loader, this.registry, dispatcher, this.sink, appConfig);
        this.checkVisibility = checkVisibility;
        this.registry.setViewFactory(this.viewFactory);
        installHooks(this.registry, drawableLoader);
        this.loadListener = new LoadListener(this, connectionManager, appConfig.storage, dispatcher);
        if (lifecycle != null) {
            lifecycle.addActivityCallbacks(new ActivityLifecycleListener(this));
        }

        if (connectionManager != null) {
            connectionManager.addListener(this.getCompositeListener());
        }

        drawableLoader.setListener(this.loadListener);
        // A configuration that is already present is queued for applying at once, with
        // checkForUpdates false, before the data listener is added.
        if (experimentManager.getConfig() != null) {
            this.scheduleApplyConfig(false);
        }

        experimentManager.addDataListener(new ExperimentChangeListener(this));
        if (SdkCore.isRunnable()) {
            if (lifecycle != null) {
                lifecycle.addLifecycleCallback(new FragmentLifecycleListener(this));
            }

            this.viewFactory.getEventSource().addListener(new ViewEventForwarder(this));
        }

        if (guard != 0) {
            ScheduledTask.toggleFlag = !ScheduledTask.toggleFlag;
        }
    }

    void scheduleApplyConfig(boolean checkForUpdates) {
        this.dispatcher.scheduleTask(new ApplyConfigTask(this, checkForUpdates));
    }

    /**
     * Returns an empty array when shouldTrack rejects the activity. Otherwise the activity's
     * binding comes first, created if it is missing, followed by the JSON of every cached
     * view-holder binding. Object bindings are not included.
     */
    public JSONArray describeActivity(Activity activity) {
        int guard = loopGuard;
        this.dispatcher.verifyActivity(activity);
        this.dispatcher.assertRunning();
        JSONArray array = new JSONArray();
        if (this.shouldTrack(activity)) {
            ViewBinding activityBinding = this.getOrCreateActivityView(activity);
            array.put(activityBinding.toJson());
            Iterator iterator = this.viewCache.bindings().iterator();

            do {
                if (!iterator.hasNext()) {
                    break;
                }

                ViewBinding binding = (ViewBinding) iterator.next();
                array.put(binding.toJson());
            } while (guard == 0);
        }

        return array;
    }

    /**
     * Cached per activity, so repeated calls return the same binding. A new binding is built from
     * the current viewState.
     */
    final ViewBinding getOrCreateActivityView(Activity activity) {
        this.dispatcher.verifyActivity(activity);
        this.dispatcher.assertRunning();
        ViewBinding cachedBinding = this.activityCache.getBinding(activity);
        if (cachedBinding != null) {
            return cachedBinding;
        } else {
            ViewBinding binding = ViewBinding.forActivity(activity, this.viewState, this.viewFactory);
            this.activityCache.putBinding(activity, binding);
            return binding;
        }
    }

    /**
     * Uses the same lookup-then-create pattern keyed by holder. The activity and view passed in
     * are used only when no binding is cached yet.
     */
    ViewBinding getOrCreateView(Activity activity, ValueHolder holder, View view) {
        this.dispatcher.assertRunning();
        ViewBinding cachedBinding = this.viewCache.getBinding(holder);
        if (cachedBinding != null) {
            return cachedBinding;
        } else {
            ViewBinding binding = ViewBinding.forHolder(holder, activity, view, this.viewState, this.viewFactory);
            this.viewCache.putBinding(holder, binding);
            return binding;
        }
    }

    /**
     * position is read only on first creation. A later call with a different position still gets
     * the cached binding.
     */
    ViewBinding getOrCreateObjectView(Object object, View view, Integer position) {
        this.dispatcher.assertRunning();
        ViewBinding cachedBinding = this.objectCache.getBinding(object);
        if (cachedBinding != null) {
            return cachedBinding;
        } else {
            ViewBinding binding = ViewBinding.forObject(object, view, position, this.viewState, this.viewFactory);
            this.objectCache.putBinding(object, binding);
            return binding;
        }
    }

    /**
     * On first use, creates a ComponentList seeded with one Component for the activity's class and
     * caches it, so later calls and onActivityPaused see the same list.
     */
    List<Component> getActivityBindings(Activity activity) {
        this.dispatcher.verifyActivity(activity);
        this.dispatcher.assertRunning();
        List<Component> bindings = this.activityCache.getComponents(activity);
        if (bindings != null) {
            return bindings;
        } else {
            Component binding = ComponentFactory.create(messages[3], activity.getClass(), null);
            ComponentList box = new ComponentList(this, binding);
            this.activityCache.putComponents(activity, box);
            return box;
        }
    }

    List<Component> getViewBindings(Activity activity, ValueHolder holder) {
        this.dispatcher.assertRunning();
        List<Component> bindings = this.viewCache.getComponents(holder);
        if (bindings != null) {
            return bindings;
        } else {
            // holder.getValue() must be non-null here. Its class and the activity's class form the
            // seed Component.
            Component binding = ComponentFactory.create(messages[5], holder.getValue().getClass(), activity.getClass());
            ComponentList bindingList = new ComponentList(this, binding);
            this.viewCache.putComponents(holder, bindingList);
            return bindingList;
        }
    }

    List<Component> getObjectBindings(Object object, Integer position) {
        this.dispatcher.assertRunning();
        List<Component> bindings = this.objectCache.getComponents(object);
        if (bindings != null) {
            return bindings;
        } else {
            // The seed Component carries only the position passed on first creation.
            Component binding = ComponentFactory.createIndexed(messages[4], object.getClass(), null, position);
            ComponentList bindingList = new ComponentList(this, binding);
            this.objectCache.putComponents(object, bindingList);
            return bindingList;
        }
    }

    /**
     * Builds a new list of the values held by each cached view holder, in the cache's key order.
     */
    public List<Object> getViewObjects() {
        int guard = loopGuard;
        ArrayList<Object> objects = new ArrayList<>();
        Iterator iterator = this.viewCache.keys().iterator();

        while (iterator.hasNext()) {
            ValueHolder holder = (ValueHolder) iterator.next();
            objects.add(holder.getValue());
            if (guard != 0) {
                break;
            }
        }

        return objects;
    }

    /**
     * Returns a fresh list with activity bindings first, then view-holder bindings, then object
     * bindings.
     */
    final List<ViewBinding> getAllViews() {
        ArrayList<ViewBinding> views = new ArrayList<>();
        views.addAll(this.activityCache.bindings());
        views.addAll(this.viewCache.bindings());
        views.addAll(this.objectCache.bindings());
        return views;
    }

    /**
     * Clears whatever the dispatcher has pending before queueing an apply that checks for updates.
     */
    final void refresh() {
        this.dispatcher.cancelPending();
        this.scheduleApplyConfig(true);
    }

    final void requestRefresh() {
        this.dispatcher.runNow(new ShowPageTask(this));
    }

    /**
     * optString does not throw when the identifier key is missing. If the items array is missing
     * or is not an array, getJSONArray throws, the warning is logged and no loading starts.
     * notifyChanged runs in both cases. The viewState version read before the load is passed to
     * the callback along with the items.
     */
    void applyEditJson(Activity activity, JSONObject json) {
        this.dispatcher.verifyActivity(activity);
        this.dispatcher.assertRunning();
        this.loadListener.setIdentifier(json.optString(messages[0]));

        try {
            List items = ListItem.fromJson(json.getJSONArray(messages[1]));
            Integer version = this.viewState.getVersion();
            this.drawableLoader.load(items, new StyleUpdateCallback(this, version, items));
        } catch (JSONException e) {
            Logger.logWarning(TAG, messages[2], e);
        }

        this.loadListener.notifyChanged();
    }

    void applyJson(JSONObject json) {
        this.loadListener.applyJson(json);
    }

    /**
     * Handlers are added to each ViewTreeObserver only the first time it is seen, so repeated
     * calls for views that share an observer add no duplicates. A null binding skips the state
     * update, and notifyChanged runs on every call.
     */
    void attachListeners(ViewBinding binding, View view) {
        this.dispatcher.assertRunning();
        ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer != null && observed.add(observer)) {
            observer.addOnGlobalLayoutListener(new GlobalLayoutHandler(this));
            observer.addOnScrollChangedListener(new ScrollChangeHandler(this));
        }

        if (binding != null) {
            binding.applyState(this.viewState);
        }

        this.loadListener.notifyChanged();
    }

    final void flush() {
        this.loadListener.notifyChanged();
    }

    /**
     * The dispatcher is told first. Then the resume task and the show task are posted, in that
     * order.
     */
    final void onActivityResumed(Activity activity) {
        this.dispatcher.onActivityResumed(activity);
        this.dispatcher.post(new ResumeTask(this, activity));
        this.dispatcher.post(new ShowActivityTask(this.loadListener, activity));
    }

    /**
     * Only an existing Component list is used; nothing is created for an activity that was never
     * described.
     */
    final void onActivityPaused(Activity activity) {
        List<Component> bindings = this.activityCache.getComponents(activity);
        if (bindings != null) {
            this.experimentManager.addOverrides(bindings);
        }

    }

    /**
     * The stop event is passed on as dispatcher.onActivityPaused. The pause callback above does
     * not call the dispatcher.
     */
    void onActivityStopped(Activity activity) {
        this.dispatcher.onActivityPaused(activity);
    }

    void putVisibility(Object object, Activity activity) {
        this.visibilityMap.put(object, this.shouldTrack(activity));
    }

    /**
     * Removal takes the object's overrides out of the experiment manager, while onObjectDetached
     * adds them.
     */
    void onObjectRemoved(Object object) {
        List<Component> bindings = this.objectCache.getComponents(object);
        if (bindings != null) {
            this.experimentManager.removeOverrides(bindings);
        }
    }

    final void onObjectLayout(Object object, View view, Integer position) {
        this.dispatcher.runNow(new FragmentAttachTask(this, object, view, position));
    }

    void onObjectDetached(Object object) {
        List<Component> bindings = this.objectCache.getComponents(object);
        if (bindings != null) {
            this.experimentManager.addOverrides(bindings);
        }
    }

    void onViewLayout(ValueHolder holder, View view) {
        this.dispatcher.dispatch(new HolderLayoutTask(this, holder, view));
    }

    /**
     * Overrides from the holder's cached components are added before the HolderRemovalTask is
     * queued.
     */
    void onViewRemoved(ValueHolder holder) {
        List<Component> bindings = this.viewCache.getComponents(holder);
        if (bindings != null) {
            this.experimentManager.addOverrides(bindings);
        }

        this.dispatcher.scheduleTask(new HolderRemovalTask(this, holder));
    }

    final boolean shouldTrack(Activity activity) {
        if (!this.checkVisibility) {
            return true;
        } else {
            return AppInfo.isExplicitlyEnabled(activity);
        }
    }

    /**
     * Created on the first call and reused after that. The constructor calls this when a
     * connection manager is given, so that manager holds the same instance that later callers
     * receive.
     */
    public ListenerRegistry getCompositeListener() {
        if (this.compositeListener == null) {
            this.compositeListener = new CompositeListener(this);
        }

        return this.compositeListener;
    }
}
