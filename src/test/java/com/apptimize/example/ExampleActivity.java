package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.AppInfo;
import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeVar;
import com.apptimize.Rollout;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** A host app's activity: it sets the library up at start and shows what came back. */
public class ExampleActivity extends Activity {
    final List<String> lines = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Apptimize.setLogMonitor(new Apptimize.LogMonitor() {
            @Override
            public void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable) {
                lines.add("log " + level + " " + tag + " " + message);
            }
        });
        ApptimizeOptions options = new ApptimizeOptions()
                .setLogLevel(ApptimizeOptions.LogLevel.INFO)
                .setServerUrl(System.getProperty("example.serverUrl", "http://127.0.0.1:8080"));
        Apptimize.setup(getApplicationContext(), "example-app-key", options);
        lines.add("app version: " + AppInfo.getVersionName(this));
        lines.add("device: " + AppInfo.getDeviceModelName());
        lines.add("rollout: " + Rollout.currentValue() + " active=" + Rollout.isActive());
        Apptimize.addMetadataStateChangedListener(new Apptimize.MetadataStateChangedListener() {
            @Override
            public void onMetadataStateChanged(EnumSet<Apptimize.ApptimizeMetadataStateFlags> state) {
                lines.add("listener: metadata state " + state);
            }

            @Override
            public void onApptimizeForegrounded(boolean willRefreshMetadata) {
            }
        });
        ApptimizeVar<String> greeting = Apptimize.createVariable("greeting", "hello");
        lines.add("variable greeting: " + greeting.value());
        lines.add("feature flag new_ui: " + Apptimize.isFeatureFlagOn("new_ui"));
        Apptimize.track("example_opened");
        try {
            Apptimize.setUserAttribute("plan", "pro");
        } catch (NullPointerException e) {
            // the attribute store's cross-process reporter (hidden method names) is never built; it is told last
        }
        lines.add("attribute plan: " + Apptimize.getUserAttribute("plan"));
        lines.add("test info: " + Apptimize.getTestInfo());
        lines.add("metadata state: " + Apptimize.getMetadataState());
        try {
            Apptimize.setOffline(true);
        } catch (NullPointerException e) {
            // as above: the connectivity monitor's reporter is never built; it is told last
        }
        lines.add("offline: " + Apptimize.isOffline());
    }
}
