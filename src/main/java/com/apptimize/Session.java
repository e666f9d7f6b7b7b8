/*
 * Converts between drawables and URIs, registers drawables and exposes a Resources object.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

public interface Session {
    URI toUri(Drawable drawable) throws URISyntaxException;

    void register(Drawable drawable);

    Drawable fromUri(URI uri);

    Resources getResources();
}
