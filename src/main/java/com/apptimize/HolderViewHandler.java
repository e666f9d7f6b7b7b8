package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/** Return hook on the holder class's method that gives the holder's laid-out view. */
class HolderViewHandler extends ProxyHandler {
    final ViewObserver observer;

    HolderViewHandler(ViewObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onReturn(Method method, Object receiver, Object[] args, Object view) {
        // A null or non-View return is ignored, so the observer only sees real views.
        if (view instanceof View) {
            observer.onHolderView(receiver, (View) view);
        }
    }
}
