package com.apptimize;

public interface ResultListener2
{
    void onEvent(final ActivityCallbacks callbacks);
    
    void onFailure(final LifecycleCallback failure);
}
