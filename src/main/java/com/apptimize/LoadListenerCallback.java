package com.apptimize;

/** LoadListener's listener on the dashboard connection: once it joins, the current screen is shown to the dashboard. */
class LoadListenerCallback implements ListenerRegistry {
    final LoadListener loadListener;

    LoadListenerCallback(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void register(ProtocolListener listener) {
        // Each join dispatches a new forwarder to the activity; the joining listener itself is not
        // used.
        loadListener.dispatcher.dispatch(new ActivityEventForwarder(this));
    }
}
