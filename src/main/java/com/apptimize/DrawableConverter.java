/*
 * Converts between a drawable and its URI string through the session: convertTo asks the session
 * for the drawable's URI and then registers the drawable, while convertFrom parses the string and
 * looks the drawable up. A malformed URI becomes a RequestException in both directions.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

/** A change's image URI and the drawable that the loader's session keeps for it. */
class DrawableConverter implements Converter<String, Drawable> {
    private final Session session;

    DrawableConverter(Session session) {
        this.session = session;
    }

    @Override
    public String convertTo(Drawable drawable) {
        try {
            URI uri = session.toUri(drawable);
            // Registration comes after toUri, so a drawable whose URI fails is never registered.
            session.register(drawable);
            return uri.toString();
        } catch (URISyntaxException e) {
            throw new RequestException(e);
        }
    }

    @Override
    public Drawable convertFrom(String value) {
        try {
            return session.fromUri(new URI(value));
        } catch (URISyntaxException e) {
            throw new RequestException(e);
        }
    }

    @Override
    public Class<String> getSourceType() {
        return String.class;
    }

    @Override
    public Class<Drawable> getTargetType() {
        return Drawable.class;
    }
}
