package com.apptimize;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

// A process's side of the library's service: it registers with the hub and keeps what the hub sends.
class ExperimentHelper {
    static final String TAG = ExperimentHelper.class.getSimpleName();

    interface Listener {
        void onStart();

        void onStop();
    }

    Messenger messenger;
    Listener listener;
    boolean disabled = false;
    final Messenger replyTo;
    final Map<String, Long> eventStartTimes = new HashMap<>();
    final Map<String, Bundle> bundles = new HashMap<>();

    ExperimentHelper(Listener listener, Looper looper) {
        this.listener = listener;
        // The hub's messages reach this object through a handler made on the given looper.
        this.replyTo = new Messenger(new MessageHandler(this, looper));
    }

    void onConnected() {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.replyTo = replyTo;
        // The message carries this process's reply messenger and pid.
        Bundle data = new Bundle();
        data.putInt(MessengerHub.STRINGS[2], Process.myPid());
        msg.setData(data);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Logger.logImportantError(TAG, String.valueOf(messenger), e);
        }
    }

    void onDisconnected() {
        messenger = null;
    }

    // An event that another process started.
    void handleMessage(Message msg) {
        Bundle data = msg.getData();
        // A later start of the same event name replaces the earlier time.
        eventStartTimes.put(data.getString(MessengerHub.STRINGS[6]), data.getLong(MessengerHub.STRINGS[5]));
    }

    // A bundle that a process shared through the hub, kept under the hub's key for it.
    void onBundle(Message msg) {
        Bundle data = msg.getData();
        // A later bundle with the same two key parts replaces the earlier one.
        bundles.put(data.getString(MessengerHub.STRINGS[3]) + "" + data.getString(MessengerHub.STRINGS[4]), data);
    }

    // The hub took the registration and sends its bundles afresh.
    void onReset() {
        // Clearing first drops bundles that the hub no longer holds.
        bundles.clear();
    }
}
