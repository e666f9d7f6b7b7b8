package com.apptimize.example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
    @Test
    public void hostActivitySetsUpTheLibraryAndPrintsWhatCameBack() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        for (String line : activity.lines) {
            System.out.println(line);
        }
        // the start has put the device in a rollout bucket (-1 is "unset")
        assertTrue(activity.lines.contains("rollout: " + com.apptimize.Rollout.currentValue()
                + " active=" + com.apptimize.Rollout.isActive()));
        assertTrue(com.apptimize.Rollout.currentValue() != -1);
    }
}
