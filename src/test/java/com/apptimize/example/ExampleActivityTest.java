package com.apptimize.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.apptimize.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
    @Test
    public void hostActivitySetsUpTheLibraryAndPrintsWhatCameBack() throws Exception {
        // Port 0 takes a free port. With no metadata file, the body is empty until setMetadata.
        StubServer server = StubServer.start(0, null, null);
        // The one test entry's value, 7, is the id the listeners are expected to report.
        server.setMetadata("{\"sequenceNumber\":1,\"tests\":[{\"\":7}]}");
        // Set before the activity is built, since its onCreate reads the property.
        System.setProperty("example.serverUrl", server.getUrl());
        // a new process: earlier tests in this JVM have set the library up already
        java.lang.reflect.Field controller = com.apptimize.Apptimize.class.getDeclaredField("controller");
        controller.setAccessible(true);
        controller.set(null, null);
        // The experiment manager is cleared along with the controller, so neither survives from an
        // earlier start.
        java.lang.reflect.Field manager = com.apptimize.Apptimize.class.getDeclaredField("experimentManager");
        manager.setAccessible(true);
        manager.set(null, null);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // the metadata is fetched on the library's thread; its listeners hear on the main thread
        for (int i = 0; i < 100 && !activity.lines.toString().contains("listener: processed"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server is stopped before the asserts, so a failed assert does not leave it running.
        server.stop();
        for (String line : activity.lines) {
            System.out.println(line);
        }
        // the start has put the device in a rollout bucket (-1 is "unset")
        assertTrue(activity.lines.contains("rollout: " + com.apptimize.Rollout.currentValue()
                + " active=" + com.apptimize.Rollout.isActive()));
        assertTrue(com.apptimize.Rollout.currentValue() != -1);
        assertTrue(activity.lines.contains("attribute plan: pro"));
        assertTrue(activity.lines.contains("listener: enrolled in test 7"));
        assertTrue(activity.lines.contains("listener: processed; enrolled test ids [7]"));
        assertTrue(activity.lines.contains("offline: true"));
    }
}
