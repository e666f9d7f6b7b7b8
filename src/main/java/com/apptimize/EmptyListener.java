/*
 * VisibilityListener whose onShown and onHidden callbacks both do nothing.
 */
package com.apptimize;

public class EmptyListener extends VisibilityListener {
    public EmptyListener() {
    }

    @Override
    public void onHidden() {
    }

    @Override
    public void onShown() {
    }
}
