package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class CaptureState {
    public ByteArrayOutputStream buffer;
    public Rect bounds;
    public boolean visible;
    public double scale;
    public static boolean debugEnabled;
    final CaptureHost outer;

    public CaptureState(CaptureHost host) {
        outer = host;
        visible = false;
        scale = 1.0;
    }
}
