package com.apptimize;

/** Told by a PairingCallback that the user asked to pair: makes a new session code, pairs with it and tells the dashboard connection. */
class PairingListener {
    final PairingManager this$0;

    PairingListener(PairingManager this$0) {
        this.this$0 = this$0;
    }

    void onPairingRequested() {
        Logger.logImportantInfo(PairingManager.logTag, PairingManager.generateSessionCode(this$0.context));
        this$0.restartPairing();
        if (this$0.awaitPairingResult()) {
            this$0.notifyListener();
        }
    }
}
