package com.apptimize;

class MarkReadyTask extends BaseTask {
    final EventQueue queue;

    MarkReadyTask(EventQueue eventQueue) {
        queue = eventQueue;
    }

    @Override
    public void run() {
        EventQueue._access$100(queue);
        EventQueue._access$1402(queue, true);
    }
}
