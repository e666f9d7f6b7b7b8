package com.apptimize;

/** LoadListener's listener on the dashboard connection: once it joins, the current screen is shown to the dashboard. */
class LoadListenerCallback implements ListenerRegistry {
    final LoadListener this$0;

    LoadListenerCallback(LoadListener this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void register(ProtocolListener listener) {
        this$0.dispatcher.dispatch(new ActivityEventForwarder(this));
    }
}
