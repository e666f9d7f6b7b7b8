package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class BitmapChangeDetector
{
    private static final String TAG;
    private ByteBuffer[] buffers;
    private int index;
    private Rect lastRect;
    
    public BitmapChangeDetector() {
        this.index = 1;
        this.buffers = new ByteBuffer[2];
        this.lastRect = new Rect();
    }
    
    private void storeFrame(final Bitmap bitmap) {
        final int n = bitmap.getHeight() * bitmap.getRowBytes();
        this.buffers[0] = ByteBuffer.allocate(n);
        this.buffers[1] = ByteBuffer.allocate(n);
        bitmap.copyPixelsToBuffer(this.buffers[0]);
        this.buffers[0].rewind();
        this.index = 1;
        this.lastRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
    
    private boolean hasSameSize(final Bitmap bitmap) {
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return rect.width() == this.lastRect.width() && rect.height() == this.lastRect.height();
    }
    
    public Rect diff(final Bitmap bitmap) {
        final boolean debugEnabled = CaptureState.debugEnabled;
        if (this.buffers[0] == null || bitmap.getHeight() * bitmap.getRowBytes() != this.buffers[0].capacity() || !this.hasSameSize(bitmap)) {
            this.storeFrame(bitmap);
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        bitmap.copyPixelsToBuffer(this.buffers[this.index]);
        this.buffers[this.index].rewind();
        this.index = 1 - this.index;
        final Rect changedRect = this.findChangedRect(bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), bitmap.getRowBytes() / bitmap.getWidth());
        this.buffers[0].rewind();
        this.buffers[1].rewind();
        if (RuntimeFlags.active) {
            CaptureState.debugEnabled = !debugEnabled;
        }
        return changedRect;
    }
    
    private Rect findChangedRect(final int width, final int height, final int n, final int n2) {
        final boolean debugEnabled = CaptureState.debugEnabled;
        int min = Integer.MAX_VALUE;
        int min2 = Integer.MAX_VALUE;
        int max = 0;
        int max2 = 0;
        for (int i = 0; i < this.buffers[0].capacity(); ++i) {
            if (this.buffers[0].get() != this.buffers[1].get()) {
                final int n3 = i % n / n2;
                min = Math.min(n3, min);
                max = Math.max(n3, max);
                final int n4 = i / n;
                min2 = Math.min(n4, min2);
                max2 = Math.max(n4, max2);
            }
            if (debugEnabled) {
                break;
            }
        }
        if (min > max || min2 > max2) {
            return null;
        }
        return new Rect(min, min2, Math.min(width, max + 1), Math.min(height, max2 + 1));
    }
    
    static {
        TAG = BitmapChangeDetector.class.getSimpleName();
    }
}
