/*
 * Callback told of a loaded bitmap, its URI and request id.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

interface LoaderCallback {
    void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId);
}
