package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PairingTest {

    @Test
    public void capturesGiveTheRectangleThatChanged() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View box = new View(activity);
        root.addView(box, new FrameLayout.LayoutParams(10, 10));
        box.setTranslationX(20);
        box.setTranslationY(30);
        box.setBackgroundColor(Color.RED);
        root.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 100, 80);
        activity.setContentView(root);
        CaptureHost host = new CaptureHost();

        CaptureState first = host.capture(root);
        assertTrue(first.visible);
        assertEquals(new Rect(0, 0, 100, 80), first.bounds);
        assertEquals(100, BitmapFactory.decodeByteArray(first.buffer.toByteArray(), 0, first.buffer.size()).getWidth());
        assertNull(host.capture(root).bounds);

        box.setBackgroundColor(Color.BLUE);
        CaptureState changed = host.capture(root);
        assertEquals(new Rect(20, 30, 30, 40), changed.bounds);
        assertEquals(10, BitmapFactory.decodeByteArray(changed.buffer.toByteArray(), 0, changed.buffer.size()).getHeight());

        root.layout(0, 0, 60, 80);
        assertEquals(new Rect(0, 0, 60, 80), host.capture(root).bounds);
    }
}
