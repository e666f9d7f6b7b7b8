package com.apptimize;

import java.lang.reflect.Method;

/** Hook on the holder class's method that removes the holder's view. */
class HolderRemovedHandler extends ProxyHandler {
    final ViewObserver observer;

    HolderRemovedHandler(ViewObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onCall(Method method, Object receiver, Object[] args) {
        // Only the receiver, the holder, reaches the observer.
        observer.onHolderRemoved(receiver);
    }
}
