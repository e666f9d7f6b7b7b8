package com.apptimize;

/** The app's way to ask for pairing with the dashboard, given to PairingManager.registerCallback. */
public class PairingCallback {
    private PairingListener listener;

    void setListener(PairingListener listener) {
        this.listener = listener;
    }

    /** Pairs with a new session code; waits for the dashboard server's answer. */
    public void requestPairing() {
        // Does nothing until setListener has been called.
        if (listener != null) {
            listener.onPairingRequested();
        }
    }
}
