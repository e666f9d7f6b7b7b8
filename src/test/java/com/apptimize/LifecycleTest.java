/*
 * Checks that activity and fragment lifecycle events reach listeners. The first test builds an
 * ActivityLifecycleMonitor over the application and an ActivityTracker over it, then drives a
 * Robolectric activity from create to destroy and checks the tracker's set of activities. The
 * second hooks methods of the local Frag class, each with a different handler class, calls
 * ApptimizeCore.dispatchHook as a hooked call would, and checks that a Recorder registered on the
 * monitor hears each event in dispatch order, with the fragment, activity and view it was given.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    /** A fragment-like class whose methods the tests hook. */
    public static class Frag {
        public void onAttach(Activity activity) {
        }

        public void onResume() {
        }

        public void onPause() {
        }

        public void onDestroy() {
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return null;
        }
    }

    /**
     * Records each callback as its kind plus the hash codes of the objects it got, so the test can
     * compare against an expected list built from the same objects.
     */
    static class Recorder implements LifecycleCallback {
        final List<String> calls = new ArrayList<>();

        public void onActivityCreated(Object fragment, Activity activity) {
            calls.add("attach " + fragment.hashCode() + " " + activity.hashCode());
        }

        public void onResumed(Object fragment) {
            calls.add("resume " + fragment.hashCode());
        }

        public void onPaused(Object fragment) {
            calls.add("pause " + fragment.hashCode());
        }

        public void onDestroyed(Object fragment) {
            calls.add("destroy " + fragment.hashCode());
        }

        public void onViewCreated(Object fragment, View view) {
            // A null view is recorded as 0 so that the string can still be built.
            calls.add("view " + fragment.hashCode() + " " + (view == null ? 0 : view.hashCode()));
        }
    }

    @Test
    public void activityLifecycleReachesTheTrackerThroughTheApplicationCallbacks() {
        Application app = RuntimeEnvironment.getApplication();
        // Activities reach the tracker through the monitor's application callbacks; the hooks
        // object is passed but no fragment method is involved here.
        ActivityLifecycleMonitor lifecycle = new ActivityLifecycleMonitor(app, new LifecycleHooks(app.getClassLoader()));
        ActivityTracker tracker = new ActivityTracker(lifecycle);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start().resume();
        Activity activity = controller.get();
        assertTrue(tracker.activities.contains(activity));

        // Taking the activity through pause, stop and destroy removes it from the tracker's set
        // again.
        controller.pause().stop().destroy();
        assertFalse(tracker.activities.contains(activity));
    }

    @Test
    public void hookedFragmentMethodsReachTheListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LifecycleHooks hooks = new LifecycleHooks(app.getClassLoader());
        // The fragment classes' names are hidden strings: none is found and nothing is hooked.
        for (Method m : Fragment.class.getDeclaredMethods()) {
            assertFalse(MethodHooks.isHooked(m));
        }
        Recorder recorder = new Recorder();
        ActivityLifecycleMonitor lifecycle = new ActivityLifecycleMonitor(app, hooks);
        // The recorder is added after the monitor exists and still hears every event dispatched
        // below.
        lifecycle.addLifecycleCallback(recorder);

        Method attach = Frag.class.getMethod("onAttach", Activity.class);
        Method resume = Frag.class.getMethod("onResume");
        Method pause = Frag.class.getMethod("onPause");
        Method destroy = Frag.class.getMethod("onDestroy");
        Method createView = Frag.class.getMethod("onCreateView", LayoutInflater.class, ViewGroup.class, Bundle.class);
        // Only attach is hooked with the args variant, and its handler reports the activity
        // argument; the other four methods each use a different handler class, so each handler is
        // exercised once.
        ApptimizeCore.addHookOnceWithArgs(attach, new ActivityCreatedHandler(hooks));
        ApptimizeCore.addHookOnce(resume, new DispatchHandler(hooks));
        ApptimizeCore.addHookOnce(pause, new ForwardingHandler(hooks));
        ApptimizeCore.addHookOnce(destroy, new LifecycleHandler(hooks));
        ApptimizeCore.addHookOnce(createView, new ViewEventHandler(hooks));

        Frag fragment = new Frag();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        View view = new View(activity);
        // Arguments are the receiver, the hooked method, the method's result and its arguments, as
        // a hooked call would pass them.
        ApptimizeCore.dispatchHook(fragment, attach, null, new Object[] {activity});
        ApptimizeCore.dispatchHook(fragment, resume, null, new Object[0]);
        // dispatchHook returns the result it was given, so the hook leaves onCreateView's return
        // unchanged; the three nulls match the method's three parameters.
        assertSame(view, ApptimizeCore.dispatchHook(fragment, createView, view, new Object[3]));
        // A result that is not a View is logged, and reaches no listener.
        ApptimizeCore.dispatchHook(fragment, createView, "not a view", new Object[3]);
        ApptimizeCore.dispatchHook(fragment, pause, null, new Object[0]);
        ApptimizeCore.dispatchHook(fragment, destroy, null, new Object[0]);

        // Expected entries use the same objects' hash codes in dispatch order; the non-View result
        // adds no entry.
        int f = fragment.hashCode();
        List<String> expected = new ArrayList<>();
        expected.add("attach " + f + " " + activity.hashCode());
        expected.add("resume " + f);
        expected.add("view " + f + " " + view.hashCode());
        expected.add("pause " + f);
        expected.add("destroy " + f);
        assertEquals(expected, recorder.calls);
    }
}
