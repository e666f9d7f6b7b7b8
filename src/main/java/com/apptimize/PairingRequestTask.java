package com.apptimize;

/** A pairing request of the PairingManager: asks the dashboard server whether the session is paired. */
class PairingRequestTask extends BaseTask {
    final PairingManager manager;

    PairingRequestTask(PairingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // The fetch runs on this thread, inside this task's run.
        new FetchConfigTask(this).run();
    }
}
