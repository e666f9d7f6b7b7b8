/*
 * Sets up the library when the activity is created and records, as text in lines, what its calls
 * return and what its callbacks report. A log monitor and three listeners are registered first,
 * then setup runs with options whose server URL can be overridden by a system property, and then
 * values are read and a few calls are made directly. The listener callbacks can fire after
 * onCreate returns and append to the same list. The processed listener reports the enrolled test
 * ids and then puts the library offline.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.AppInfo;
import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTestInfo;
import com.apptimize.ApptimizeVar;
import com.apptimize.Rollout;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** A host app's activity: it sets the library up at start and shows what came back. */
public class ExampleActivity extends Activity {
    /**
     * Shared by onCreate and every callback. It is package-visible so that code in the same
     * package can read the lines once the callbacks have run.
     */
    final List<String> lines = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Apptimize.setLogMonitor(new Apptimize.LogMonitor() {
            @Override
            public void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable) {
                // The throwable is dropped: only the level, the tag and the message are recorded.
                lines.add("log " + level + " " + tag + " " + message);
            }
        });
        // Without the example.serverUrl property, the options point at port 8080 on the local
        // address.
        ApptimizeOptions options = new ApptimizeOptions()
                .setLogLevel(ApptimizeOptions.LogLevel.INFO)
                .setServerUrl(System.getProperty("example.serverUrl", "http://127.0.0.1:8080"));
        // listeners set before setup hear the start's first fetch
        Apptimize.addMetadataStateChangedListener(new Apptimize.MetadataStateChangedListener() {
            @Override
            public void onMetadataStateChanged(EnumSet<Apptimize.ApptimizeMetadataStateFlags> state) {
                lines.add("listener: metadata state " + state);
            }

            // Foreground events are not recorded.
            @Override
            public void onApptimizeForegrounded(boolean willRefreshMetadata) {
            }
        });
        Apptimize.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo testInfo) {
                lines.add("listener: enrolled in test " + testInfo.getTestId());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
                lines.add("listener: unenrolled from test " + testInfo.getTestId() + " " + reason);
            }
        });
        Apptimize.addOnExperimentsProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                // The printed ids are the key set of the map that getTestInfo returns.
                lines.add("listener: processed; enrolled test ids " + Apptimize.getTestInfo().keySet());
                // with its tests in, the app fetches no more
                Apptimize.setOffline(true);
                lines.add("offline: " + Apptimize.isOffline());
            }
        });
        // The log monitor and the listeners registered above are already in place when this call
        // runs.
        Apptimize.setup(getApplicationContext(), "example-app-key", options);
        lines.add("app version: " + AppInfo.getVersionName(this));
        lines.add("device: " + AppInfo.getDeviceModelName());
        lines.add("rollout: " + Rollout.currentValue() + " active=" + Rollout.isActive());
        ApptimizeVar<String> greeting = Apptimize.createVariable("greeting", "hello");
        // "hello" is the default passed when the variable is created.
        lines.add("variable greeting: " + greeting.value());
        lines.add("feature flag new_ui: " + Apptimize.isFeatureFlagOn("new_ui"));
        Apptimize.track("example_opened");
        Apptimize.setUserAttribute("plan", "pro");
        // Reads back the attribute that the previous line has just set.
        lines.add("attribute plan: " + Apptimize.getUserAttribute("plan"));
        lines.add("metadata state: " + Apptimize.getMetadataState());
    }
}
