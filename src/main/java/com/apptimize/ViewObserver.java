package com.apptimize;

/** The view tracker's watch over the views of view holders. */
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
}
