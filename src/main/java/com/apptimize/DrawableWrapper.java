/*
 * Base for wrappers around a ReplaceNode that draw to a session, resolve a drawable and give a
 * tag; subclasses supply all three.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

public abstract class DrawableWrapper {
    protected final ReplaceNode node;

    protected DrawableWrapper(ReplaceNode node) {
        this.node = node;
    }

    public abstract void drawTo(Session session);

    public abstract Drawable resolveDrawable(DrawableWrapper drawableWrapper);

    public abstract String getTag();
}
