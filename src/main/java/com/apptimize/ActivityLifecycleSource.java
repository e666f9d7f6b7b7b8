/*
 * Lets callers register activity callbacks and lifecycle callbacks with whatever source implements
 * it.
 */
package com.apptimize;

public interface ActivityLifecycleSource
{
    void addActivityCallbacks(final ActivityCallbacks callbacks);
    
    void addLifecycleCallback(final LifecycleCallback callback);
}
