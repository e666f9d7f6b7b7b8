package com.apptimize;

import java.util.List;

class ProcessedListenersTask extends BaseTask {
    final /* synthetic */ ExperimentManager this$0;
    final /* synthetic */ List val$onExperimentsProcessedListenersCopy;

    ProcessedListenersTask(ExperimentManager this$0, List list) {
        this.this$0 = this$0;
        this.val$onExperimentsProcessedListenersCopy = list;
    }

    @Override
    public void run() {
        synchronized (this) {
            this.this$0.notifyProcessedListeners(this.val$onExperimentsProcessedListenersCopy);
        }
    }
}
