package com.apptimize;

/** Told by a PairingCallback that the user asked to pair: makes a new session code, pairs with it and tells the dashboard connection. */
class PairingListener {
    final PairingManager manager;

    PairingListener(PairingManager manager) {
        this.manager = manager;
    }

    void onPairingRequested() {
        Logger.logImportantInfo(PairingManager.logTag, PairingManager.generateSessionCode(manager.context));
        manager.restartPairing();
        // The listener is told only when awaitPairingResult returns true; otherwise the request
        // ends without a notice.
        if (manager.awaitPairingResult()) {
            manager.notifyListener();
        }
    }
}
