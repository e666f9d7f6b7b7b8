package com.apptimize;

/** Given the dashboard protocol's listener when it joins a ConnectionManager. */
interface ListenerRegistry {
    void register(ProtocolListener listener);
}
