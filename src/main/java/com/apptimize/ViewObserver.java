package com.apptimize;

import android.view.View;

/** The view tracker's watch over the views of view holders: the holder class's hooked methods tell it when a holder's view is laid out or removed. */
class ViewObserver {
    static final String TAG = ViewObserver.class.getSimpleName();
    private static final String[] names = {"", "", ""};
    private ObserverCallback callback;

    ViewObserver(ActivityDispatcher dispatcher, AppConfig config) {
        // If the holder class can't be loaded, no hook is added and neither callback ever fires.
        Class<?> holderClass = MiscUtils.loadClassOrNull(names[0]);
        if (holderClass != null) {
            try {
                ApptimizeCore.addHookOnce(ReflectionUtil.findMethod(holderClass, names[1]), new HolderViewHandler(this));
                ApptimizeCore.addHookOnce(ReflectionUtil.findMethod(holderClass, names[2]), new HolderRemovedHandler(this));
            } catch (NoSuchMethodException e) {
                // If either method is missing, the error is logged and construction goes on. A
                // hook added before the failure stays in place.
                Logger.logError(TAG, names[1], e);
            }
        }
    }

    void setCallback(ObserverCallback callback) {
        this.callback = callback;
    }

    /**
     * setCallback must have been called before a hooked method fires, or this throws
     * NullPointerException.
     */
    void onHolderView(Object holder, View view) {
        callback.onViewLayout(new ValueHolder(holder), view);
    }

    void onHolderRemoved(Object holder) {
        callback.onViewRemoved(new ValueHolder(holder));
    }
}
