/*
 * Robolectric tests of visual changes on a resumed Activity's view tree, using the ViewTracker
 * that Apptimize.setup creates. setUp starts the library and adds a top-padding binding named
 * "padding" to the tracker's extractor. It then builds a LinearLayout holding a plain View and a
 * TextView, and drives the activity to visible. Changes are JsonMessage components addressed by a
 * path of class-and-index components. apply passes them through the DrawableLoader to a
 * StyleUpdateCallback, then waits on the background thread and idles the main looper so the update
 * reaches the views. The tests cover writing, keeping and undoing a change, targets that are
 * missing, session events, and holder hooks.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Visual changes on a real Activity's view tree, with the ViewTracker that the start creates. */
@RunWith(RobolectricTestRunner.class)
public class VisualTest {
    private Activity activity;
    private TextView text;
    /**
     * The tracker that setup created, with its viewState, drawableLoader and observer.
     */
    private ViewTracker tracker;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() {
        // Setup runs again for each test after the static controller is cleared.
        Apptimize.controller = null;
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key",
                new ApptimizeOptions().setLogLevel(ApptimizeOptions.LogLevel.WARNING));
        tracker = Apptimize.viewTracker;
        // the registrars' property names are hidden strings: the test names its own padding binding
        tracker.viewFactory.getAttributeExtractor().add(PropertyBinding.create("padding", PropertyType.INTEGER,
                ClassWrappers.forClass(Number.class), new ViewPaddingTop(View.class, Integer.TYPE, "PaddingTop")));
        // The activity is only created here, so its content view is in place before start, resume
        // and visible attach the window and lay it out.
        controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(new View(activity));
        text = new TextView(activity);
        layout.addView(text);
        activity.setContentView(layout);
        controller.start().resume().visible();
        // This runs the main-looper work posted by the resume, such as the tracker's binding of
        // the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray describe() {
        // The array gives the anonymous task somewhere to store its result. The code relies on
        // runNow finishing the task before it returns.
        final JSONArray[] out = new JSONArray[1];
        Apptimize.dispatcher.runNow(new BaseTask() {
            @Override
            public void run() {
                out[0] = tracker.describeActivity(activity);
            }
        });
        return out[0];
    }

    // the components that the tracked tree gives a view: its class at the root, then each child's index
    private static List<Component> pathOf(View view) {
        // The walk climbs parents while they are ViewGroups, adding each view's class and its
        // index in its parent at the front. The top view gets a null index. For the TextView the
        // path ends with (TextView, 1), since it is the layout's second child.
        LinkedList<Component> path = new LinkedList<>();
        View current = view;
        while (current.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) current.getParent();
            path.addFirst(ComponentFactory.createIndexed("", current.getClass(), null, parent.indexOfChild(current)));
            current = parent;
        }
        path.addFirst(ComponentFactory.createIndexed("", current.getClass(), null, null));
        return path;
    }

    private static JsonMessage change(long testId, List<Component> path, String property, Object value) {
        // The test id is set apart from the path, property and value.
        JsonMessage change = new JsonMessage(path, property, value);
        change.setTestId(testId);
        return change;
    }

    // the edited items, as the dashboard's edit hands them on: their images loaded, then they become the state
    private void apply(Component... changes) throws Exception {
        List<ListItem> items = new ArrayList<>();
        // A single ListItem with no key-name pairs holds every change passed in.
        items.add(new ListItem(new ArrayList<KeyNamePair>(), Arrays.asList(changes)));
        // The callback gets the state version current before the load, which the update is tied
        // to.
        tracker.drawableLoader.load(items, new StyleUpdateCallback(tracker, tracker.viewState.getVersion(), items));
        // The test waits for a no-op submitted after the load. It relies on that no-op finishing
        // after the load's background work, before the main looper is idled.
        Threads.background.submit(new NoOpTask()).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void relayout(View view) {
        // Resetting the padding and then growing the bounds by one pixel fires the layout-change
        // listeners. A kept change should write its value back.
        view.setPadding(0, 0, 0, 0);
        view.layout(0, 0, view.getWidth() + 1, view.getHeight() + 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resumedActivityIsDescribedWithItsRootsProperties() throws Exception {
        View decor = activity.getWindow().getDecorView();
        // A top padding of 7 on the decor view should show up in the description.
        decor.setPadding(0, 7, 0, 0);
        JSONArray json = describe();
        // One entry, for the single resumed activity.
        assertEquals(1, json.length());
        // blank keys leave each object one entry: the root's last, its properties as they read now
        JSONArray properties = json.getJSONObject(0).getJSONArray("");
        assertEquals(1, properties.length());
        assertEquals(7, properties.getJSONObject(0).getInt(""));
    }

    @Test
    public void changeIsWrittenKeptOnLayoutAndUndoneWhenItNoLongerApplies() throws Exception {
        // Describing first makes the tracker walk the current tree before any change arrives.
        describe();
        apply(change(42, pathOf(text), "padding", 17));
        assertEquals(17, text.getPaddingTop());

        relayout(text);
        assertEquals(17, text.getPaddingTop());

        // a new state for the same view leaves it one layout watcher
        apply(change(42, pathOf(text), "padding", 18));
        // The count reaches into View's private listener list to find LayoutWatcher instances.
        // Exactly 1 means re-applying did not stack up watchers.
        List<?> listeners = ReflectionHelpers.getField(ReflectionHelpers.getField(text, "mListenerInfo"), "mOnLayoutChangeListeners");
        int watchers = 0;
        for (Object listener : listeners) {
            if (listener instanceof LayoutWatcher) watchers++;
        }
        assertEquals(1, watchers);

        // An empty apply clears the state. The next layout then leaves the padding at 0 instead of
        // restoring 17.
        apply();
        relayout(text);
        assertEquals(0, text.getPaddingTop());
    }

    @Test
    public void resumedActivityTakesTheChangesAndHandsOnItsComponentsWhenPaused() throws Exception {
        // a plain start, no dashboard: the resume alone made the activity's binding
        assertEquals(activity, tracker.getAllViews().get(0).getTarget());
        // No describe call is needed first: the binding from the resume is enough for the change
        // to land.
        apply(change(71, pathOf(text), "padding", 17));
        assertEquals(17, text.getPaddingTop());

        SessionManager sessions = Apptimize.sessionManager;
        // The session worker is drained first, so the count before the pause includes all earlier
        // events.
        shadowOf(sessions.worker.getLooper()).idle();
        int before = sessions.countQueuedEvents();
        // Pausing queues exactly one more session event.
        controller.pause();
        shadowOf(sessions.worker.getLooper()).idle();
        assertEquals(before + 1, sessions.countQueuedEvents());
    }

    @Test
    public void changeNamingMissingViewOrPropertyChangesNothing() throws Exception {
        describe();
        List<Component> missingView = new ArrayList<>(pathOf(text));
        // The last component now points at child index 5, but the layout has only two children, so
        // no view matches.
        missingView.set(missingView.size() - 1, ComponentFactory.createIndexed("", TextView.class, null, 5));
        // The second change names a property that no binding has, so it writes nothing.
        apply(change(51, missingView, "padding", 17), change(52, pathOf(text), "nothing", 17));
        assertEquals(0, text.getPaddingTop());
        // The sibling at index 0 is also left unchanged.
        assertEquals(0, ((ViewGroup) text.getParent()).getChildAt(0).getPaddingTop());
        // both stay in the applied state, where a view that comes later may still take them
        assertEquals(2, ListItem.getChanges(tracker.viewState.getPointers()).size());
    }

    @Test
    public void treeBuiltForATrackedObjectsViewHasTheConfigAppliedAgain() throws Exception {
        // The background queue is drained first, so the version read next is a settled starting
        // point.
        Threads.background.submit(new NoOpTask()).get();
        int before = tracker.viewState.getVersion();
        // Any object can serve as the key that owns the new tree.
        Object fragment = new Object();
        // what the fragment hooks' listener does with a fragment's created view
        tracker.onObjectLayout(fragment, new FrameLayout(activity), null);
        // the queued refresh queues the apply in its turn
        Threads.background.submit(new NoOpTask()).get();
        Threads.background.submit(new NoOpTask()).get();
        // The version rises by exactly one, showing the config was applied again once.
        assertEquals(before + 1, (int) tracker.viewState.getVersion());
    }

    /**
     * Its methods do nothing themselves. The test reports calls to them through
     * MethodHooks.called, with the result it chooses.
     */
    public static class Holder {
        public View view() {
            return null;
        }

        public void remove() {
        }
    }

    @Test
    public void holdersLaidOutViewTakesTheChangesAndItsRemovalIsPosted() throws Exception {
        // the holder class and its methods have hidden names: the start's observer's own handlers hook these
        Method laidOut = Holder.class.getMethod("view");
        Method removed = Holder.class.getMethod("remove");
        // Each handler is hooked once onto its method and gets the tracker's view observer.
        ApptimizeCore.addHookOnce(laidOut, new HolderViewHandler(tracker.viewObserver));
        ApptimizeCore.addHookOnce(removed, new HolderRemovedHandler(tracker.viewObserver));
        // The path has a single component, TextView with no index.
        apply(change(61, Collections.singletonList(ComponentFactory.createIndexed("", TextView.class, null, null)), "padding", 17));
        Holder holder = new Holder();
        // The call reports view() returning the TextView, so the handler treats it as laid out and
        // the change is applied after the looper idles.
        MethodHooks.called(holder, laidOut, text, new Object[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(17, text.getPaddingTop());

        SessionManager sessions = Apptimize.sessionManager;
        shadowOf(sessions.worker.getLooper()).idle();
        int before = sessions.countQueuedEvents();
        // A remove() call with no return value. Its handling is posted, and it adds exactly one
        // queued session event.
        MethodHooks.called(holder, removed, null, new Object[0]);
        shadowOf(sessions.worker.getLooper()).idle();
        assertEquals(before + 1, sessions.countQueuedEvents());
    }
}
