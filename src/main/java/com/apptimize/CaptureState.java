/*
 * Mutable state for one capture: an output buffer, bounds, a visibility flag and a scale that
 * starts at 1.0, tied to a fixed host; debugEnabled is shared across all instances.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class CaptureState {
    public ByteArrayOutputStream buffer;
    public Rect bounds;
    public boolean visible;
    public double scale;
    public static boolean debugEnabled;
    final CaptureHost host;

    public CaptureState(CaptureHost host) {
        this.host = host;
        visible = false;
        scale = 1.0;
    }
}
