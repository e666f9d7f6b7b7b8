package com.apptimize;

/** Told when a tracked object (such as an adapter) reports a change to its model. */
interface ModelEventListener {
    void onEvent(Object source, int code);
}
