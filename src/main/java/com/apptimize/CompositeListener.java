package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** ViewTracker's link to the dashboard connections that it was added to. */
class CompositeListener implements ListenerRegistry {
    final ViewTracker this$0;
    final List<ProtocolListener> protocols = new CopyOnWriteArrayList<>();

    CompositeListener(ViewTracker this$0, Object unused) {
        this.this$0 = this$0;
    }

    @Override
    public void register(ProtocolListener listener) {
        protocols.add(listener);
    }
}
