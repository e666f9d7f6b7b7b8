package com.apptimize;

class EnvironmentRefreshTask extends BaseTask {
    final /* synthetic */ ApptimizeService this$0;
    final /* synthetic */ AppConfig val$env;

    EnvironmentRefreshTask(ApptimizeService this$0, AppConfig env) {
        this.this$0 = this$0;
        this.val$env = env;
    }

    @Override
    public void run() {
        if (!this.val$env.getSettings().isEnabled()) {
            return;
        }
        if (this.this$0.queue != null) {
            this.this$0.queue.refresh();
        }
    }
}
