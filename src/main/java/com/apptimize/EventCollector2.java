package com.apptimize;

import java.util.List;

public class EventCollector2 implements ResultListener2 {
    private static final String logTag = EventCollector2.class.getSimpleName();

    private LifecycleHooks delegate;
    private List<ActivityCallbacks> pendingEvents;

    @Override
    public void onEvent(ActivityCallbacks event) {
        pendingEvents.add(event);
    }

    @Override
    public void onFailure(Failure failure) {
        if (delegate != null) {
            delegate.addListener(failure);
        }
    }
}
