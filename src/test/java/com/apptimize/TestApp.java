package com.apptimize;

import android.app.Application;

import java.io.File;

/**
 * The host app in tests. The library's database names are hidden (blank) strings, which
 * Android's path check rejects; this app gives a blank name a file in its databases folder.
 */
public class TestApp extends Application {
    @Override
    public File getDatabasePath(String name) {
        // A blank name maps to blank.db, in the folder holding the other databases. All blank
        // names share that file, and other names pass through unchanged.
        return name.isEmpty() ? new File(super.getDatabasePath("db").getParentFile(), "blank.db") : super.getDatabasePath(name);
    }
}
