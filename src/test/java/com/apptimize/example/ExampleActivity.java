package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.AppInfo;
import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.Rollout;

import java.util.ArrayList;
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
    }
}
