/*
 * DrawableWrapper around a fixed BitmapDrawable. drawTo registers that drawable with the session,
 * and resolveDrawable returns it. getTag reports a class-wide tag that the static initializer
 * builds once at class load. The ReplaceNode is passed straight to the superclass constructor.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapDrawableWrapper extends DrawableWrapper {
    private BitmapDrawable drawable;
    private static final String TAG;

    // Decodes the XOR-masked tag.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int end = length;
        char[] buffer = chars;
        int state;
        // A single-character input enters the transform step at once. Other lengths begin at the
        // end check, which hands control back to the transform step until every character is
        // processed.
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] work = buffer;
                int at = pos;
                while (true) {
                    char c = work[at];
                    int key;
                    // Each character is XORed with one of five keys chosen by pos % 5. For
                    // example, pos 6 uses the case 1 key.
                    switch (pos % 5) {
                        case 0:
                            key = 46;
                            break;
                        case 1:
                            key = 127;
                            break;
                        case 2:
                            key = 70;
                            break;
                        case 3:
                            key = 19;
                            break;
                        default:
                            key = 99;
                            break;
                    }
                    work[at] = (char) (c ^ key);
                    pos++;
                    // With end nonzero, the inner loop handles one character per pass before
                    // control returns to the end check.
                    if ((end = end) != 0) {
                        break;
                    }
                    work = buffer;
                    at = end;
                }
                state = 1;
                continue;
            }
            // When pos reaches end, the transformed buffer is interned and becomes TAG.
            if ((end = end) <= pos) {
                String value = new String(buffer).intern();
                int endCopy = end;
                TAG = value;
                break;
            }
            state = 0;
        }
    }

    public BitmapDrawableWrapper(ReplaceNode replaceNode, BitmapDrawable drawable) {
        super(replaceNode);
        this.drawable = drawable;
    }

    public BitmapDrawable getDrawable() {
        return this.drawable;
    }

    /**
     * Session registration always uses the wrapped bitmap drawable, independent of the
     * ReplaceNode.
     */
    @Override
    public void drawTo(Session session) {
        session.register(this.drawable);
    }

    @Override
    public Drawable resolveDrawable(DrawableWrapper drawableWrapper) {
        return this.drawable;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
