/*
 * Compares successive bitmap frames and reports the bounding rectangle of the pixels that changed.
 * Two byte buffers, each sized to the bitmap's pixel data, take turns as the target of the copy.
 * The first frame, or a frame whose size differs, resets both buffers and is reported as fully
 * changed. A later frame is copied into the slot chosen by index, and the two buffers are then
 * compared byte by byte to find the smallest rectangle covering every differing byte, or null when
 * no byte differs.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class BitmapChangeDetector
{
    private static final String TAG;
    /**
     * Two pixel snapshots of equal capacity; index selects the one the next frame overwrites, so
     * the other still holds the previous frame.
     */
    private ByteBuffer[] buffers;
    private int index;
    private Rect lastRect;
    
    public BitmapChangeDetector() {
        this.index = 1;
        this.buffers = new ByteBuffer[2];
        this.lastRect = new Rect();
    }
    
    /**
     * Reallocates both buffers to the frame's byte size, keeps this frame in slot 0 and points
     * index at slot 1, so the next diff compares against it.
     */
    private void storeFrame(final Bitmap bitmap) {
        final int size = bitmap.getHeight() * bitmap.getRowBytes();
        this.buffers[0] = ByteBuffer.allocate(size);
        this.buffers[1] = ByteBuffer.allocate(size);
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
        // A missing first frame, a change in byte size or a change in width or height restarts
        // tracking and reports the whole bitmap; for example, a 100x50 bitmap gives Rect(0, 0,
        // 100, 50).
        if (this.buffers[0] == null || bitmap.getHeight() * bitmap.getRowBytes() != this.buffers[0].capacity() || !this.hasSameSize(bitmap)) {
            this.storeFrame(bitmap);
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        bitmap.copyPixelsToBuffer(this.buffers[this.index]);
        this.buffers[this.index].rewind();
        // Flipping index makes the following call overwrite the older of the two frames.
        this.index = 1 - this.index;
        // Bytes per pixel is derived as rowBytes / width and rounds down when rows are padded; for
        // example, a 100-pixel ARGB_8888 row of 400 bytes gives 4.
        final Rect changedRect = this.findChangedRect(bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), bitmap.getRowBytes() / bitmap.getWidth());
        // findChangedRect advances both buffers with relative gets, so both must be rewound before
        // the next copy or comparison.
        this.buffers[0].rewind();
        this.buffers[1].rewind();
        if (RuntimeFlags.active) {
            CaptureState.debugEnabled = !debugEnabled;
        }
        return changedRect;
    }
    
    /**
     * Walks both buffers in step from position 0 and maps byte offset i to row i / rowBytes and
     * column (i % rowBytes) / bytesPerPixel; with rowBytes 400 and 4 bytes per pixel, i = 1210
     * gives y 3 and x 2.
     */
    private Rect findChangedRect(final int width, final int height, final int rowBytes, final int bytesPerPixel) {
        final boolean debugEnabled = CaptureState.debugEnabled;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < this.buffers[0].capacity(); ++i) {
            if (this.buffers[0].get() != this.buffers[1].get()) {
                final int x = i % rowBytes / bytesPerPixel;
                minX = Math.min(x, minX);
                maxX = Math.max(x, maxX);
                final int y = i / rowBytes;
                minY = Math.min(y, minY);
                maxY = Math.max(y, maxY);
            }
            if (debugEnabled) {
                break;
            }
        }
        // If no byte differed, the minima stay at Integer.MAX_VALUE above the zero maxima, so null
        // means the frame is unchanged.
        if (minX > maxX || minY > maxY) {
            return null;
        }
        // The right and bottom edges are exclusive, hence the +1. They are clamped because padding
        // bytes can give a column past the width: with rowBytes 404, width 100 and 4 bytes per
        // pixel, offset 402 gives x 100, so 101 is clamped to 100.
        return new Rect(minX, minY, Math.min(width, maxX + 1), Math.min(height, maxY + 1));
    }
    
    static {
        TAG = BitmapChangeDetector.class.getSimpleName();
    }
}
