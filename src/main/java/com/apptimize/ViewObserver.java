package com.apptimize;

import android.view.View;

/** Watches the views of view holders; its callback hears when one is laid out or removed. */
class ViewObserver {
    final ActivityDispatcher dispatcher;
    final AppConfig config;
    private ObserverCallback callback;

    ViewObserver(ActivityDispatcher dispatcher, AppConfig config) {
        this.dispatcher = dispatcher;
        this.config = config;
    }

    void setCallback(ObserverCallback callback) {
        this.callback = callback;
    }

    void onLayout(ValueHolder holder, View view) {
        if (callback != null) {
            callback.onLayout(holder, view);
        }
    }

    void onRemoved(ValueHolder holder) {
        if (callback != null) {
            callback.onRemoved(holder);
        }
    }
}
