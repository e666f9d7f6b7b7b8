package com.apptimize;

import android.graphics.Point;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/** Where a view stands in its window, and how it shows. */
class ViewGeometry {
    private static final String[] keys = {"", "", ""};

    // the window position of the view's parent: add the view's left and top to place the view
    static Point getPosition(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // For example, a view at window (150, 300) with left 50 and top 100 gives (100, 200).
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    static JSONObject getAttributes(View view) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(keys[0], view.getVisibility());
        // Cast so the alpha goes in as a double.
        json.put(keys[1], (double) view.getAlpha());
        json.put(keys[2], view.isShown());
        return json;
    }
}
