package com.apptimize;

/** Applies the current view state again to an object whose model changed. */
class PendingCall extends BaseTask {
    final ViewEventForwarder forwarder;
    final Object source;
    final int code;
    final ViewBinding binding;

    PendingCall(ViewEventForwarder forwarder, Object source, int code, ViewBinding binding) {
        this.forwarder = forwarder;
        this.source = source;
        this.code = code;
        this.binding = binding;
    }

    @Override
    public void run() {
        // Applies the tracker's state as it is when the task runs, not when it was queued.
        binding.applyState(forwarder.viewTracker.viewState);
    }
}
