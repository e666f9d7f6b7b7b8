package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JoinedTest {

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
        new EventCollector2(app, hooks).onFailure(recorder);
        Method createView = Frag.class.getMethod("onCreateView", LayoutInflater.class, ViewGroup.class, Bundle.class);
        ApptimizeCore.addHookOnce(createView, new ViewEventHandler(hooks));

        Frag fragment = new Frag();
        View view = new View(app);
        assertSame(view, MethodHooks.called(fragment, createView, view, new Object[3]));
        assertEquals(Collections.singletonList("view " + fragment.hashCode() + " " + view.hashCode()), recorder.calls);
    }
}
