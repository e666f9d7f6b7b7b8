/*
 * Public callback, told when something is hidden and when it is shown.
 */
package com.apptimize;

public abstract class VisibilityListener {
    public abstract void onHidden();

    public abstract void onShown();
}
