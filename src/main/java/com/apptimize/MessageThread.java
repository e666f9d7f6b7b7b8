package com.apptimize;

import android.os.HandlerThread;

// The thread whose looper takes the messages that other processes send to the hub.
class MessageThread extends HandlerThread {
    private MessageThread() {
        super(MessageThread.class.getSimpleName());
    }

    static MessageThread create() {
        MessageThread thread = new MessageThread();
        // Started before it is returned, so its looper can be asked for at once.
        thread.start();
        return thread;
    }
}
