package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** Captures a view for the dashboard: each capture holds, as PNG, the part of the frame that changed since the last one. */
class CaptureHost {
    private static final String[] keys = {"", "", "", ""};
    private final BitmapChangeDetector detector = new BitmapChangeDetector();

    CaptureState capture(View view) {
        CaptureState state = new CaptureState(this);
        state.visible = view.isShown();
        // A hidden view is returned with no bounds, buffer or image.
        if (!state.visible) {
            return state;
        }
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        state.bounds = detector.diff(frame);
        // With null bounds no buffer is made, so such a state must not reach toJson.
        if (state.bounds != null) {
            state.buffer = new ByteArrayOutputStream();
            // Crops the frame to the bounds; the quality of 100 has no effect, as PNG is lossless.
            Bitmap.createBitmap(frame, state.bounds.left, state.bounds.top, state.bounds.width(), state.bounds.height())
                    .compress(Bitmap.CompressFormat.PNG, 100, state.buffer);
        }
        return state;
    }

    /** The frame as the dashboard takes it: the PNG of the part that changed, where it lies, and the scale. */
    JSONObject toJson(CaptureState state) throws JSONException {
        // Needs a state whose buffer and bounds are set, or it throws on the first use.
        JSONObject json = new JSONObject();
        json.put(keys[0], Base64Codec.encode(state.buffer.toByteArray()));
        json.put(keys[1], state.bounds.left);
        json.put(keys[2], state.bounds.top);
        json.put(keys[3], state.scale);
        return json;
    }
}
