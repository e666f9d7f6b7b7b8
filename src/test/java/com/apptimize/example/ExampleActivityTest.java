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
        StubServer server = StubServer.start(0, null, null);
        server.setMetadata("{\"sequenceNumber\":1,\"tests\":[{\"\":7}]}");
        System.setProperty("example.serverUrl", server.getUrl());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        for (String line : activity.lines) {
            System.out.println(line);
        }
        // the start has put the device in a rollout bucket (-1 is "unset")
        assertTrue(activity.lines.contains("rollout: " + com.apptimize.Rollout.currentValue()
                + " active=" + com.apptimize.Rollout.isActive()));
        assertTrue(com.apptimize.Rollout.currentValue() != -1);
        assertTrue(activity.lines.contains("offline: true"));
    }
}
