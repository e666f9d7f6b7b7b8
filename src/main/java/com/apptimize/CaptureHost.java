package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.ByteArrayOutputStream;

/** Captures a view for the dashboard: each capture holds, as PNG, the part of the frame that changed since the last one. */
class CaptureHost {
    private final BitmapChangeDetector detector = new BitmapChangeDetector();

    CaptureState capture(View view) {
        CaptureState state = new CaptureState(this);
        state.visible = view.isShown();
        if (!state.visible) {
            return state;
        }
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        state.bounds = detector.diff(frame);
        if (state.bounds != null) {
            state.buffer = new ByteArrayOutputStream();
            Bitmap.createBitmap(frame, state.bounds.left, state.bounds.top, state.bounds.width(), state.bounds.height())
                    .compress(Bitmap.CompressFormat.PNG, 100, state.buffer);
        }
        return state;
    }
}
