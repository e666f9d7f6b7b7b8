/*
 * These tests cross component boundaries. In one, a hooked fragment onCreateView call goes through
 * MethodHooks.called into ViewEventHandler and on to a registered lifecycle callback. In the
 * other, resuming an activity while pairing is on produces a dashboard message that holds a JSON
 * array.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JoinedTest {

    /**
     * A plain class with the fragment onCreateView call shape. It returns null, so any view seen
     * must come from the hook path.
     */
    public static class Frag {
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return null;
        }
    }

    @Test
    public void hookedCallEntersThroughMethodCallTask() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LifecycleHooks hooks = new LifecycleHooks(app.getClassLoader());
        LifecycleTest.Recorder recorder = new LifecycleTest.Recorder();
        new ActivityLifecycleMonitor(app, hooks).addLifecycleCallback(recorder);
        Method createView = Frag.class.getMethod("onCreateView", LayoutInflater.class, ViewGroup.class, Bundle.class);
        ApptimizeCore.addHookOnce(createView, new ViewEventHandler(hooks));

        Frag fragment = new Frag();
        View view = new View(app);
        // The original return value is passed through and handed back unchanged. The recorder logs
        // one "view <fragment hash> <view hash>" entry.
        assertSame(view, MethodHooks.called(fragment, createView, view, new Object[3]));
        assertEquals(Collections.singletonList("view " + fragment.hashCode() + " " + view.hashCode()), recorder.calls);
    }

    @Test
    public void resumedActivityIsShownToTheDashboard() throws Exception {
        PairingTest.debuggable(true);
        try {
            PairingTest.setup(PairingTest.on());
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
            controller.get().setContentView(new FrameLayout(controller.get()));
            // The content view is set before the queue is taken, so only messages produced by
            // start and resume are inspected.
            RingBuffer<?> queue = PairingTest.drainedQueue();
            controller.start().resume();
            // Idling the main looper runs work the resume posted. Then any message holding a JSON
            // array under the test's key counts as shown.
            shadowOf(Looper.getMainLooper()).idle();
            boolean shown = false;
            for (Object message : queue.toList()) {
                shown |= ((JSONObject) message).opt("") instanceof JSONArray;
            }
            assertTrue(shown);
        } finally {
            PairingTest.debuggable(false);
        }
    }
}
