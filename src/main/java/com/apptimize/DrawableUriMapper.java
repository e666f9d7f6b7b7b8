/*
 * Gives drawables stable URIs and finds them again, using two maps held by a DrawableLoader:
 * drawableUris maps each drawable to its URI, and drawables maps the URI back. register calls
 * toUri and records the reverse entry, and fromUri reads that entry. toUri, register and fromUri
 * all lock the DrawableLoader, so callers that lock the same object never see a half-done update.
 * getResources simply forwards to the loader.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

class DrawableUriMapper implements Session {
    final DrawableLoader drawableLoader;
    private static final String[] lookupNames;

    DrawableUriMapper(DrawableLoader drawableLoader) {
        this.drawableLoader = drawableLoader;
    }

    @Override
    public URI toUri(Drawable drawable) throws URISyntaxException {
        // Holding the lock across the check, the size read and the put keeps two threads from
        // taking the same number for different drawables.
        synchronized(this.drawableLoader) {
            if(this.drawableLoader.drawableUris.containsKey(drawable)) {
                return this.drawableLoader.drawableUris.get(drawable);
            } else {
                // A new URI is numbered by how many drawables already have one: the first gets 0
                // and the third gets 2, so numbers stay distinct while entries are only added.
                int size = this.drawableLoader.drawableUris.size();
                // This constructor takes a scheme, a scheme-specific part and a null fragment, and
                // throws URISyntaxException if the parts cannot form a URI.
                URI uri = new URI(lookupNames[1], Integer.toString(size), (String)null);
                this.drawableLoader.drawableUris.put(drawable, uri);
                return uri;
            }
        }
    }

    @Override
    public void register(Drawable drawable) {
        // Java locks are reentrant, so the same lock taken again inside toUri by this thread does
        // not block.
        synchronized(this.drawableLoader) {
            try {
                this.drawableLoader.drawables.put(this.toUri(drawable), drawable);
            } catch (URISyntaxException e) {
                // The failure is logged and rethrown unchecked, so register either records the
                // drawable or throws.
                Logger.logError(DrawableLoader.logTag, lookupNames[0]);
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public Drawable fromUri(URI uri) {
        synchronized(this.drawableLoader) {
            return this.drawableLoader.drawables.get(uri);
        }
    }

    @Override
    public Resources getResources() {
        return this.drawableLoader.getResources();
    }

    // decodes the obfuscated string constants
    static {
        String[] encoded = {"", ""};
        lookupNames = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 36;
                        break;
                    case 1:
                        mask = 118;
                        break;
                    case 2:
                        mask = 61;
                        break;
                    case 3:
                        mask = 39;
                        break;
                    default:
                        mask = 35;
                        break;
                }
                chars[position] ^= mask;
                position++;
            }
            lookupNames[index] = new String(chars).intern();
        }
    }
}
