package com.apptimize;

public interface ActivityLifecycleSource
{
    void onEvent(final ActivityCallbacks callbacks);
    
    void onFailure(final LifecycleCallback failure);
}
